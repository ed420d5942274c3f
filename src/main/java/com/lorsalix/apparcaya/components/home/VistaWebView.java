package com.lorsalix.apparcaya.components.home;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.lorsalix.apparcaya.R;
import com.lorsalix.apparcaya.components.base.ActionBarActivity;

/**
 * Vista con un webview que muestra datos de una URL o de un HTML
 **/
public class VistaWebView extends ActionBarActivity {
	private static final String TAG = "Main";
	private ProgressDialog progressBar;
	private String titulo;
	private String url;
	private String html;
	private WebView webview;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Configurar ventana para edge-to-edge ANTES de super.onCreate()
		androidx.core.view.WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
		EdgeToEdge.enable(this);
		
		super.onCreate(savedInstanceState);
		setView(R.layout.vista_webview);
		
		// Aplicar insets de sistema a las vistas específicas
		applySystemBarsInsets();

		if (getTitulo() != null)
			setTitulo(getTitulo());

		// Creando el componente Web View
		webview = this.findViewById(R.id.vistawebview_webview);

		// Javascript
		webview.getSettings().setJavaScriptEnabled(true);
		// Cache
		webview.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_CACHE_ELSE_NETWORK);
		if (getHtml() == null) {
			final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			// Activando el client
			webview.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					Log.i(TAG, "Processing webview url click...");
					view.loadUrl(url);
					return true;
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
					Log.i(TAG, "Finished loading URL  11: " + url);

					if (progressBar != null) {
						progressBar.dismiss();
					}
					progressBar = new ProgressDialog(VistaWebView.this);
					progressBar.setCancelable(false);
					progressBar.setMessage(getResources().getString(R.string.cargando_datos));
					progressBar.show();
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					Log.i(TAG, "Finished loading URL: " + url);

					if (progressBar != null) {
						progressBar.dismiss();
					}
				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					Log.e(TAG, "Error: " + description);

					Toast.makeText(VistaWebView.this, "Oh no! " + description, Toast.LENGTH_SHORT).show();
					alertDialog.setTitle("Error");
					alertDialog.setMessage(description);
					alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							return;
						}
					});
					alertDialog.show();
				}
			});
			// Se toma la URL a invocar
			webview.loadUrl(getUrl());
		} else {
			webview.loadDataWithBaseURL("", getHtml(), "text/html", "UTF-8", "");
		}
	}

	@Override
	protected void onDestroy() {
		// A page still loading leaves its wait showing
		if (progressBar != null) {
			progressBar.dismiss();
		}
		super.onDestroy();
	}
	
	/**
	 * Aplica los insets de las system bars a las vistas correspondientes
	 */
	private void applySystemBarsInsets() {
		View rootView = findViewById(R.id.root);
		View actionbarView = findViewById(R.id.actionbar);
		View webviewView = findViewById(R.id.vistawebview_webview);
		
		if (rootView != null) {
			androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, windowInsets) -> {
				Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
				// Aplicar padding al root para evitar edge-to-edge completo
				v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
				return WindowInsetsCompat.CONSUMED;
			});
		}
		
		if (actionbarView != null) {
			androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(actionbarView, (v, windowInsets) -> {
				Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
				v.setPadding(v.getPaddingLeft(), insets.top, v.getPaddingRight(), v.getPaddingBottom());
				return windowInsets;
			});
		}
		
		if (webviewView != null) {
			// Aplicar padding al bottom del WebView para evitar que el contenido se corte
			ViewCompat.setOnApplyWindowInsetsListener(webviewView, (v, windowInsets) -> {
				Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());
				v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), insets.bottom);
				return windowInsets;
			});
		}
	}

	/**
	 * @return url - string - url a pintar, sino le pasan ninguna se usa la web por defecto
	 */
	public String getUrl() {
		if (url == null) {
			if (getIntent() != null)
				url = getIntent().getStringExtra("url");
			if (url == null)
				url = "https://www.app-backend.example";
		}
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * @return html - string - html a pintar, o null si no le pasan ninguno
	 */
	public String getHtml() {
		if (html == null)
			if (getIntent() != null) {
				html = getIntent().getStringExtra("html");
			}
		return html;
	}

	public void setHtml(String html) {
		this.html = html;

	}

	/**
	 * @return titulo - string - es el titulo de la pantalla
	 */
	@Override
	public String getTitulo() {
		if (titulo == null)
			if (getIntent() != null) {
				titulo = getIntent().getStringExtra("titulo");
			}
		return titulo;
	}
}
