/*
 * Displays a web page inside the app with a title bar and a back button; both the address and the
 * title come from the launching intent's extras.
 */
package incredible.apps.mp3videoconverter;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * Shows the web page of the "page" extra under the "title" extra.
 */
public class LicenseActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_license);

		((TextView)findViewById(R.id.title_list)).setText(getIntent().getStringExtra("title"));
		findViewById(R.id.action_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// finish() closes the screen without going through onBackPressed.
				finish();
			}
		});

		WebView webView = findViewById(R.id.webview);
		// Links open inside this screen rather than in a browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("page"));
	}
}
