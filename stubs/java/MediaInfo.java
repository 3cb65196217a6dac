/*
 * Stands in for the Java binding that Debian's libmediainfo.so registers its natives on when it loads
 * (JNI_OnLoad looks up this class by name): Incredibletool loads that library, and without this class the
 * load fails. The app itself calls none of these methods.
 */
class MediaInfo {
    native long Init();
    native int Destroy();
    native int Open(String fileName);
    native int Open_Buffer_Init(long fileSize, long fileOffset);
    native int Open_Buffer_Continue(byte[] buffer, long size);
    native long Open_Buffer_Continue_GoTo_Get();
    native long Open_Buffer_Finalize();
    native int Close();
    native String Inform();
    native String GetI(int streamKind, int streamNumber, int parameter, int kindOfInfo);
    native String GetS(int streamKind, int streamNumber, String parameter, int kindOfInfo, int kindOfSearch);
    native String Option(String option, String value);
    native int State_Get();
    native int Count_Get(int streamKind, int streamNumber);
}
