package jp.obririx.swfc;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import jp.obririx.common.uriObserver;

public class WebViewEx extends WebView implements uriObserver.Listener{

	public WebViewEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initSettings(context);
	}

	public WebViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		initSettings(context);
	}

	public WebViewEx(Context context) {
		super(context);
		initSettings(context);
	}
	
	/**
	 * Runs from every constructor. It turns on JavaScript, DOM storage and the database, with the
	 * database kept in the app's private "database" directory, and it disables zoom and plugins.
	 */
	private void initSettings(Context context) {
		setVerticalScrollbarOverlay(true);
		setHorizontalScrollBarEnabled(false);
		setSoundEffectsEnabled(false);
		setDrawingCacheEnabled(false);
		
        setOverScrollMode(OVER_SCROLL_NEVER);

		// Sends page console output to Logger by level as "text : (line) : source"; returning true
		// marks the message as handled, so WebView's own console logging is skipped.
		setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage cm) {
				
				String mes = cm.message() + " : (" + cm.lineNumber() + ") : " + cm.sourceId();
				if (cm.messageLevel().equals(ConsoleMessage.MessageLevel.DEBUG)) {
					Logger.d(mes);
				} else if (cm.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR)) {
					Logger.e(mes);
				} else if (cm.messageLevel().equals(ConsoleMessage.MessageLevel.LOG)) {
					Logger.i(mes);
				} else if (cm.messageLevel().equals(ConsoleMessage.MessageLevel.WARNING)) {
					Logger.w(mes);
				} else if (cm.messageLevel().equals(ConsoleMessage.MessageLevel.TIP)) {
					Logger.v(mes);
				}
				
				return true;
			}
		});

		getSettings().setJavaScriptEnabled(true);
		getSettings().setDomStorageEnabled(true);
		getSettings().setDatabaseEnabled(true);
		String databasePath = context.getDir("database", Context.MODE_PRIVATE).getPath(); 
		getSettings().setDatabasePath(databasePath); 
		getSettings().setUseWideViewPort(true); 
		getSettings().setLoadWithOverviewMode(true);
		getSettings().setDefaultTextEncodingName("UTF-8");
		getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		getSettings().setPluginState(WebSettings.PluginState.OFF);
		getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		getSettings().setBuiltInZoomControls(false);
		getSettings().setSupportZoom(false);
}

    public void setLoadingTimeCountUrl( String uri ) {
        if( uri != null ) {
            Uri cur  = Uri.parse( uri );

            m_loadingUrl = null;

            if( cur != null ) {
                // スキーマチェック
                if( cur.getScheme() != null && ( cur.getScheme().equals("http") || cur.getScheme().equals("https") || cur.getScheme().equals("file") ) ) {
                    // プロトコルが指定されていない場合は対象外
                    String path  = cur.getPath();
                    if( path != null && path.startsWith(Settings.getBaseUrlPath()) ) {
                            m_loadingUrl = Uri.encode(path.substring(Settings.getBaseUrlPath().length()));
                    }
                }
            }
        }
    }

    /**
     * Returns the path recorded by setLoadingTimeCountUrl, not the loaded page's address; it is
     * null before a path is recorded and after getUrlWithLoadingTime has used it.
     */
    @Override
    public String getUrl() {
        return m_loadingUrl;
    }

    public String getParameter( String url, String param ) {
    	String ret = "";

    	String[] lists = url.split("[?&]");
	    for(int i=0;i<lists.length;i++){
	      if(lists[i].startsWith(param)){
	        String[] keyvalue = lists[i].split("=");
	        if(keyvalue.length >1){
	        	ret = keyvalue[1];
	        }
	        break;
	      }
	    }
	    return ret;

    }

    public String getUrlWithLoadingTime( String url ) {
        if( m_loadingUrl != null && m_loadingStartTime < m_loadingEndTime ) {
            if( url.indexOf("?") >= 0 ) {
                url = url + "&a=" + m_loadingUrl + "&t=" + (m_loadingEndTime - m_loadingStartTime) ;
            } else {
                url = url + "?a=" + m_loadingUrl + "&t=" + (m_loadingEndTime - m_loadingStartTime) ;
            }
            m_loadingUrl = null;
        }
        return url;
    }

    public void startLoadingTimeCount() {
        m_loadingStartTime = System.currentTimeMillis();
    }

    public void endLoadingTimeCount() {
        m_loadingEndTime = System.currentTimeMillis();
    }

    /**
     * The casts require the parent to be a FrameLayout; the view is placed from the top-left
     * corner, using its stored x and y as margins.
     */
    void setLayout() {
    	((FrameLayout.LayoutParams)getLayoutParams()).width = m_w;
        ((FrameLayout.LayoutParams)getLayoutParams()).height = m_h;
        ((FrameLayout.LayoutParams)getLayoutParams()).gravity = Gravity.LEFT | Gravity.TOP;
        ((FrameLayout.LayoutParams)getLayoutParams()).leftMargin = m_x;
        ((FrameLayout.LayoutParams)getLayoutParams()).rightMargin = 0;
        ((FrameLayout.LayoutParams)getLayoutParams()).topMargin = m_y;
        ((FrameLayout.LayoutParams)getLayoutParams()).bottomMargin = 0;
    	requestLayout();
    }

	/**
	 * Returns 200 when the URI is handled and 400 otherwise; any exception, such as a missing
	 * scheme or a non-numeric layout value, is printed and gives 400.
	 */
	@Override
	public int recvUri(String uri, byte[] data) {
		// 400: bad request, 200: OK
		int result = 400;
		try{
			Uri u = Uri.parse(uri);
			if (u.getScheme().equals("http") || u.getScheme().equals("https") || u.getScheme().equals("file") || u.getScheme().equals("javascript")) {
                if( u.getScheme().equals("http") || u.getScheme().equals("https")) {
                    // HTTPもしくはHTTPSの場合のみローディングカウントを行う
                    uri         = getUrlWithLoadingTime(uri);
                }

	        	if (data != null) {
	        		postUrl(uri, data);
	        	}
	        	else {
	        		loadUrl(uri);
	        	}

                if( u.getScheme().equals("http") || u.getScheme().equals("https") || u.getScheme().equals("file") ) {
                    // URLのロードを開始したら画面を表示して
                    // tween://closeしておく
                    setVisibility(VISIBLE);
                    
                    m_observer.sendUri("tween://close", null);
                }
                result = 200;
			}

			else if (u.getScheme().equals("webview")) {
				String host = u.getHost();
				if (host != null) {
					if (host.equals("show")) {
						setVisibility(VISIBLE);
					}
					else if (host.equals("hide")) {
						setVisibility(INVISIBLE);
					}
					else if (host.equals("front")) {
						bringToFront();
					}
					else if (host.equals("layout")) {
						String x = u.getQueryParameter("x");
						String y = u.getQueryParameter("y");
						String w = u.getQueryParameter("w");
						String h = u.getQueryParameter("h");
						if (x == null || y == null || w == null || h == null) {
							return result;
						}
	                	if (m_x != Integer.parseInt(x) || m_y != Integer.parseInt(y) ||
	                		m_w != Integer.parseInt(w) || m_h != Integer.parseInt(h)) {
		                	m_x = Integer.parseInt(x);
		                	m_y = Integer.parseInt(y);
		                	m_w = Integer.parseInt(w);
		                	m_h = Integer.parseInt(h);
		                	setLayout();
	                	}
	                }
					// Any non-null host, even an unrecognised one, counts as handled.
					result = 200;
				}
			}
			
			else {
				// Other schemes go to the observer along with the body, and its status is returned
				// as is.
				result = m_observer.sendUri(uri, data);
			}
        } catch (Exception e) {
        	e.printStackTrace();
		}
		return result;
	}

	@Override
	public boolean responceUri(int result, String uri, int size, byte[] data) {
		return false;
	}

	@Override
	public void setObserver(uriObserver observer) {
		m_observer = observer;
	}

	private uriObserver m_observer;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // スクロール矢印を解除
        resetScrollArrow();

        return super.onTouchEvent(event);
    }

    /**
     * The arrow shows only when it is set and not locked, and the observer hears only when that
     * result changes. Example: arrow set and unlocked makes the state true and sends scrollArrow=1
     * plus onstatechange; a later scrollLock(true) sends only scrollArrow=0.
     */
    private void changeScrollArrow() {
        boolean check = m_scrollArrow && !m_scrollLock;
        if( m_scrollState != check ) {
            m_scrollState = m_scrollArrow && !m_scrollLock;
            if( m_observer != null ) {
                if ( m_scrollState ) {
                    m_observer.sendUri("nemesys://setdata?path=scrollArrow&value=1", null);
                    m_observer.sendUri("nemesys://execaction?act=onstatechange", null);
                } else {
                    m_observer.sendUri("nemesys://setdata?path=scrollArrow&value=0", null);
                }
            }
        }
    }

    public void resetScrollArrow() {
        // スクロールボタンを解除
        if( m_scrollArrow ) {
            m_scrollArrow = false;

            changeScrollArrow();
        }
    }

    public void setScrollArrow() {
        // スクロールボタンを設定
        if( !m_scrollArrow ) {
            m_scrollArrow = true;

            changeScrollArrow();
        }
    }

    /**
     * Locking hides the arrow without clearing m_scrollArrow, so unlocking shows it again unless a
     * touch has reset it in the meantime.
     */
    public void scrollLock(boolean lock){
        // スクロールボタンのロック状態を切り替える
        if( m_scrollLock != lock) {
            m_scrollLock = lock;

            changeScrollArrow();
        }
    }

    private boolean m_scrollArrow = false;
    private boolean m_scrollLock = false;
    private boolean m_scrollState = false;

    private int m_x = 0;
    private int m_y = 0;
    private int m_w = 0;
    private int m_h = 0;
    protected String m_loadingUrl      = null;
    protected long   m_loadingStartTime  = 0;
    protected long   m_loadingEndTime    = 0;
}
