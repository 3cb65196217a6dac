package incredible.apps.mp3videoconverter.media;

import incredible.apps.mp3videoconverter.R;

public class AudioFormats
{
  /**
   * Index 0 has no name and pairs with genre_unknown. The two genre arrays share indexes.
   */
  public static final String[] genreNames = { null, "Classical", "Blues", "Country", "Disco", "Hip-Hop",
                                              "Jazz", "Metal", "Pop", "R&B", "Rap", "Rock",
                                              "Electronic", "Other" };

  public static final Integer[] genreResIds = { R.string.genre_unknown,
                                                R.string.genre_classical,
                                                R.string.genre_blues,
                                                R.string.genre_country,
                                                R.string.genre_disco,
                                                R.string.genre_hip_hop,
                                                R.string.genre_jazz,
                                                R.string.genre_metal,
                                                R.string.genre_pop,
                                                R.string.genre_rb,
                                                R.string.genre_rap,
                                                R.string.genre_rock,
                                                R.string.genre_electronic,
                                                R.string.genre_other };

  public static final String[] codecNames = {"MP3", "AAC"};

  public static final String[] channelModeNames = {"Stereo", "Mono"};
  /**
   * This shares indexes with channelModeNames: 0 is stereo with 2 channels, and 1 is mono with 1
   * channel.
   */
  public static final int[] channelCounts = {2, 1};

  /**
   * These selection indexes are mutable statics read by every argument builder.
   */
  public static int sampleRateIndex = 3; //44.1 kHz
  public static final String[] sampleRateNames = {"8000Hz", "16000Hz", "22050Hz", "44100Hz", "48000Hz"};
  public static final int[] sampleRates = {8000, 16000, 22050, 44100, 48000};

  public static int channelIndex = 0; //stereo

  public static int bitrateIndex = 1; //128 kbps
  public static final String[] bitrateNames = {"64kb/s CBR", "128kb/s CBR", "192kb/s CBR", "256kb/s CBR", "320kb/s CBR"};
  public static final String[] bitrateSuffixes = {"64k", "128k", "192k", "256k", "320k"};
  public static final int[] bitrates = {64, 128, 192, 256, 320};

  public static final String[] extensions = {"mp3", "m4a", "m4a"};

  /**
   * @param extractAudioPath input file path
   * @return ffmpeg argument array for extracting audio from video with stream copy
   */
  public static String[] copyAudioArgs(String extractAudioPath)
  {
    // -y overwrites the output, -vn drops video, and the audio stream is copied without
    // re-encoding. The output path is appended by the caller.
    return new String[]{
            "-y",
            "-i",
            extractAudioPath,
            "-vn",
            "-c:a",
            "copy"
    };
  }

  /**
   * @param cbrArgsPath input file path
   * @return ffmpeg argument array for extracting audio from video with constant bit rate encoding
   */
  public static String[] cbrArgs(String cbrArgsPath)
  {
    // Indexes 0 to 4 pick a CBR rate from the five-entry tables.
    if(bitrateIndex > 4)
    {
      return vbrArgs(cbrArgsPath);
    }
    // With the defaults this gives -ab 128k -ar 44100 -ac 2. The output path is not included.
    return new String[]{
            "-y",
            "-i",
            cbrArgsPath,
            "-codec:a",
            "libmp3lame",
            "-ab",
            bitrateSuffixes[bitrateIndex],
            "-ar",
            sampleRates[sampleRateIndex] + "",
            "-ac",
            channelCounts[channelIndex] + ""
    };
  }

  /**
   * @param vbrArgsPath input file path
   * @return ffmpeg argument array for extracting audio from video with variable bit rate encoding
   */
  public static String[] vbrArgs(String vbrArgsPath)
  {
    return new String[]{
            "-y",
            "-i",
            vbrArgsPath,
            "-codec:a",
            "libmp3lame",
            "-vbr",
            bitrateSuffixes[bitrateIndex % bitrateSuffixes.length],
            "-ar",
            sampleRates[sampleRateIndex] + "",
            "-ac",
            channelCounts[channelIndex] + ""
    };
  }

  /**
   * Copies every stream of both inputs into outputPath. The output path comes last because ffmpeg
   * takes its output after the inputs.
   */
  public static String[] muxArgsWithOutput(String srcVideoPath, String audioPath, String outputPath)
  {
    return new String[]{
            "-y",
            "-i",
            srcVideoPath,
            "-i",
            audioPath,
            "-c",
            "copy",
            "-map",
            "0",
            "-map",
            "1",
            outputPath
    };
  }

  /**
   * @param srcVideoPath includes full path and extension
   * @param audioPath    includes full path and extension
   * @return ffmpeg argument array for muxing the video and audio inputs with stream copy
   */
  public static String[] muxArgs(String srcVideoPath, String audioPath)
  {
    // Same mapping as muxArgsWithOutput, but without an output path.
    return new String[]{
            "-y",
            "-i",
            srcVideoPath,
            "-i",
            audioPath,
            "-c",
            "copy",
            "-map",
            "0",
            "-map",
            "1"
    };
  }
}
