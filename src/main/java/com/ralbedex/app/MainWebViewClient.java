/*
 * Tracks the main WebView's navigation for MainActivity. It keeps pageReady in step with whether
 * the current URL is an app URL, reveals content when pages paint or finish, installs the bridge
 * script on app pages and sets the system bar colors. A failed main-frame load swaps in an offline
 * page built from string resources and sets showingError, which the page callbacks check to choose
 * their branch. A lost renderer tears down and recreates the activity, and link navigations go to
 * the activity's handleUrl.
 */
package com.ralbedex.app;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class MainWebViewClient extends WebViewClient {
  public final MainActivity activity;

  public MainWebViewClient(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
    super.doUpdateVisitedHistory(view, url, isReload);
    // This callback also runs for same-document history changes, so pageReady follows pushState
    // navigations that never reach onPageStarted.
    this.activity.pageReady = MainActivity.isAppUrl(url);
  }

  @Override
  public final void onPageCommitVisible(WebView view, String url) {
    super.onPageCommitVisible(view, url);
    // Reveals as soon as an http or https page first paints, before onPageFinished. The prefix
    // check also matches https and keeps non-network URLs, such as the offline page loaded from a
    // string, from triggering it. While the error screen is up, this path is skipped and
    // onPageFinished reveals with true instead.
    if (!activity.showingError && url != null && url.startsWith("http")) {
      activity.revealWhenReady(false);
    }
  }

  @Override
  public final void onPageFinished(WebView view, String url) {
    super.onPageFinished(view, url);
    // The bar is hidden on every finish, including the offline page, in case progress never
    // reported 100.
    activity.progressBar.setVisibility(View.GONE);
    if (activity.showingError) {
      // On the offline page the reveal passes true, the same argument used when the error page was
      // loaded.
      activity.revealWhenReady(true);
    } else {
      // The script is idempotent. When window.__qtApp is already set, it only calls __qtSync
      // again. It does nothing when the RalbeDexApp bridge is absent. It replaces
      // navigator.share, sending files as data URLs, and window.print. It patches print in iframes
      // on insertion, on load and after document.close. Clicks on a[download] links to blob: or
      // data: URLs are saved through saveBase64. Bar colors come from the elements at the
      // horizontal centre, at y=1 and innerHeight-2. For innerWidth 390 that is x=195. The script
      // walks up the ancestors to the first solid background, skipping colors with alpha below
      // 0.85, and falls back to #ffffff. Syncs are debounced by 150 ms and triggered by theme
      // mutations, history changes, popstate, resize and scroll. A separate __qtCap guard reports
      // the capture attribute of clicked file inputs.
      if (MainActivity.isAppUrl(url)) {
        // Installs the page-side shims for sharing, printing, downloads and bar colors.
        view.evaluateJavascript("(function(){if(window.__qtApp){window.__qtSync&&window.__qtSync();return;}var A=window.RalbeDexApp;if(!A)return;window.__qtApp=true;document.documentElement.classList.add('qt-android-app');try{navigator.share=function(d){d=d||{};var f=d.files&&d.files[0];if(f&&A.shareFile){return new Promise(function(ok,no){var r=new FileReader();r.onloadend=function(){A.shareFile(String(r.result),f.name||'file',f.type||'application/octet-stream',d.title||'',d.text||'');ok();};r.onerror=function(){no(r.error);};r.readAsDataURL(f);});}A.share(d.title||'',d.text||'',d.url||'');return Promise.resolve();};navigator.canShare=function(){return true;};}catch(e){}window.print=function(){A.printPage();};function patchFrame(f){try{var w=f.contentWindow,d=f.contentDocument;if(!w||!d)return;w.print=function(){try{A.printHtml('<!doctype html>'+d.documentElement.outerHTML,d.title||document.title||'RalbeDex');}catch(e){}};if(!d.__qtClose){d.__qtClose=true;var c=d.close;d.close=function(){var r=c.apply(d,arguments);patchFrame(f);return r;};}}catch(e){}}new MutationObserver(function(ms){ms.forEach(function(m){for(var i=0;i<m.addedNodes.length;i++){var n=m.addedNodes[i];if(n.tagName==='IFRAME'){patchFrame(n);(function(fr){fr.addEventListener('load',function(){patchFrame(fr);});})(n);}}});}).observe(document.documentElement,{childList:true,subtree:true});window.__qtSaveUrl=function(href,name,mime){fetch(href).then(function(r){return r.blob();}).then(function(b){var fr=new FileReader();fr.onloadend=function(){A.saveBase64(String(fr.result),name||'download',b.type||mime||'application/octet-stream');};fr.readAsDataURL(b);}).catch(function(){A.saveFailed();});};document.addEventListener('click',function(e){var a=e.target&&e.target.closest?e.target.closest('a[download]'):null;if(!a)return;var h=a.href||'';if(h.indexOf('blob:')===0||h.indexOf('data:')===0){e.preventDefault();e.stopPropagation();window.__qtSaveUrl(h,a.getAttribute('download'));}},true);function solid(c){var m=/rgba?\\(([^)]*)\\)/.exec(c);if(!m)return c.indexOf('color(')!==0||c.indexOf('/')<0;var p=m[1].split(/[\\s,\\/]+/);return p.length<4||parseFloat(p[3])>=0.85;}function bg(el){while(el&&el.nodeType===1){var cs=getComputedStyle(el),c=cs.backgroundColor;if(c&&c!=='transparent'&&solid(c))return c;var g=cs.backgroundImage;if(g&&g.indexOf('linear-gradient')===0){var m=g.match(/rgba?\\([^)]*\\)|#[0-9a-fA-F]{3,8}/);if(m&&solid(m[0]))return m[0];}el=el.parentElement;}var b=getComputedStyle(document.body||document.documentElement).backgroundColor;return b&&solid(b)?b:'#ffffff';}var t=null;function sync(){clearTimeout(t);t=setTimeout(function(){try{var x=Math.max(1,(innerWidth/2)|0);A.setBars(bg(document.elementFromPoint(x,1)),bg(document.elementFromPoint(x,innerHeight-2)));}catch(e){}},150);}window.__qtSync=sync;new MutationObserver(sync).observe(document.documentElement,{attributes:true,attributeFilter:['class','style','data-theme'],childList:true,subtree:true});['pushState','replaceState'].forEach(function(k){var o=history[k];history[k]=function(){var r=o.apply(this,arguments);sync();return r;};});addEventListener('popstate',sync);addEventListener('resize',sync);addEventListener('scroll',sync,{passive:true});sync();})();(function(){if(window.__qtCap)return;window.__qtCap=true;document.addEventListener('click',function(e){var t=e.target;if(t&&t.tagName==='INPUT'&&(t.type||'').toLowerCase()==='file'){try{RalbeDexApp.fileCapture(t.getAttribute('capture')||'');}catch(x){}}},true);})();",
            null);
        // Reached only for app URLs. evaluateJavascript runs asynchronously, so the shims may not
        // be installed yet when this call runs. The script is evaluated on every finished app page
        // because each new document starts without window.__qtApp.
        activity.dispatchNativeEvent();
      } else {
        // Pages outside the app get no bridge script, so nothing reports colors, and both bars are
        // reset to white.
        activity.applyBarColors(Color.WHITE, Color.WHITE);
      }
      // revealWhenReady can be reached twice per http page, from commit and from finish, both
      // times with false.
      if (url != null && url.startsWith("http")) activity.revealWhenReady(false);
    }
  }

  @Override
  public final void onPageStarted(WebView view, String url, Bitmap favicon) {
    super.onPageStarted(view, url, favicon);
    // Set at the start of each full navigation, so pageReady is false while a non-app page loads.
    this.activity.pageReady = MainActivity.isAppUrl(url);
  }

  @Override
  public final void onReceivedError(
      WebView view, WebResourceRequest request, WebResourceError error) {
    super.onReceivedError(view, request, error);
    // Failed subresources such as images or scripts are ignored. Only a failed main document
    // switches to the offline page.
    if (request.isForMainFrame()) {
      String url = request.getUrl().toString();
      // retryUrl keeps the last http or https target, so a failure on another scheme does not
      // overwrite the stored target.
      if (url != null && url.startsWith("http")) {
        activity.retryUrl = url;
      }
      // Replace the failed page with a local offline screen that retries on its own.
      activity.showingError = true;
      // showingError is set before the offline page loads, so that page's own onPageCommitVisible
      // and onPageFinished callbacks take their error branches. pageReady is false because the
      // offline page is not an app URL.
      activity.pageReady = false;
      // Resource strings are HTML-escaped before insertion. The page calls RalbeDexApp.retry from
      // its button, and every 15000 ms while navigator.onLine reports true.
      activity.webView.loadDataWithBaseURL(
          null,
          "<!doctype html><html><head><meta charset='utf-8'><meta name='viewport'"
              + " content='width=device-width,initial-scale=1,viewport-fit=cover'><style>*{box-sizing:border-box;-webkit-tap-highlight-color:transparent}html,body{margin:0;height:100%}body{display:flex;align-items:center;justify-content:center;padding:24px;font-family:system-ui,-apple-system,'Segoe"
              + " UI',Roboto,'Noto"
              + " Sans',sans-serif;color:#0f172a;background:linear-gradient(180deg,#ffffff"
              + " 0%,#f1edff 100%)}.w{max-width:360px;text-align:center;animation:up .5s ease"
              + " both}.logo{position:relative;width:112px;height:112px;margin:0 auto"
              + " 28px;border-radius:50%;background:#fff;box-shadow:0 18px 40px -18px"
              + " rgba(15,23,42,.35),0 0 0 10px"
              + " rgba(91,63,214,.08);display:flex;align-items:center;justify-content:center}.badge{position:absolute;right:-4px;bottom:-4px;width:40px;height:40px;border-radius:50%;background:#fff7ed;border:3px"
              + " solid #fff;display:flex;align-items:center;justify-content:center;box-shadow:0"
              + " 6px 14px -6px"
              + " rgba(234,88,12,.6)}h1{margin:0 0 10px;font-size:22px;font-weight:800;letter-spacing:-.01em}p{margin:0"
              + " 0 26px;font-size:15px;line-height:1.55;color:#64748b}button{display:inline-flex;align-items:center;gap:10px;border:0;border-radius:999px;padding:14px"
              + " 30px;font:inherit;font-size:16px;font-weight:700;color:#fff;cursor:pointer;background:linear-gradient(135deg,#5b3fd6"
              + " 0%,#7c3aed 100%);box-shadow:0 14px 28px -14px"
              + " rgba(91,63,214,.85)}button:active{transform:scale(.97)}button.busy"
              + " svg{animation:spin .8s linear"
              + " infinite}.auto{margin-top:22px;font-size:13px;color:#94a3b8;display:flex;align-items:center;justify-content:center;gap:8px}.dot{width:8px;height:8px;border-radius:50%;background:#7c3aed;animation:pulse"
              + " 1.4s"
              + " ease-in-out"
              + " infinite}@keyframes"
              + " pulse{0%,100%{opacity:.25;transform:scale(.8)}50%{opacity:1;transform:scale(1.15)}}@keyframes"
              + " spin{to{transform:rotate(360deg)}}@keyframes"
              + " up{from{opacity:0;transform:translateY(14px)}to{opacity:1;transform:none}}</style></head><body><div"
              + " class='w'><div class='logo'><svg width='64' height='64' viewBox='0 0 48"
              + " 48' xmlns='http://www.w3.org/2000/svg'><defs><linearGradient id='g' x1='0'"
              + " y1='0' x2='1' y2='1'><stop offset='0'"
              + " stop-color='#5b3fd6'/><stop offset='1'"
              + " stop-color='#7c3aed'/></linearGradient></defs><circle cx='24' cy='24' r='24'"
              + " fill='url(#g)'/><g transform='translate(8.4 8.4)"
              + " scale(1.3)'><path"
              + " fill='#fff' fill-rule='evenodd' d='M12,2C8.13,2 5,5.13 5,9c0,5.25 7,13 7,13s7,-7.75"
              + " 7,-13c0,-3.87 -3.13,-7 -7,-7zM12,11.5c-1.38,0 -2.5,-1.12"
              + " -2.5,-2.5s1.12,-2.5 2.5,-2.5 2.5,1.12 2.5,2.5 -1.12,2.5 -2.5,2.5z'/></g></svg><span"
              + " class='badge'><svg width='20' height='20' viewBox='0 0 24 24' fill='none'"
              + " stroke='#ea580c' stroke-width='2.4' stroke-linecap='round'"
              + " stroke-linejoin='round'><path d='M2 2l20 20'/><path d='M8.5 16.5a5 5 0 0"
              + " 1"
              + " "
              + "7 0'/><path d='M2 8.82a15 15 0 0 1 4.17-2.65'/><path d='M10.66"
              + " 5c4.01-.36"
              + " 8.14.9 11.34 3.76'/><path d='M16.85 11.25a10 10 0 0 1"
              + " 2.22 1.68'/><path d='M5 13a10 10 0 0 1 5.24-2.76'/><path d='M12"
              + " 20h.01'/></svg></span></div><h1>"
              + TextUtils.htmlEncode(activity.getString(R.string.offline_title))
              + "</h1><p>"
              + TextUtils.htmlEncode(activity.getString(R.string.offline_message))
              + "</p><button id='r' onclick=\"this.classList.add('busy');window.RalbeDexApp&&RalbeDexApp.retry()\"><svg"
              + " width='18' height='18' viewBox='0 0 24 24' fill='none' stroke='#fff'"
              + " stroke-width='2.6' stroke-linecap='round' stroke-linejoin='round'><path"
              + " d='M21 12a9 9 0 1 1-2.64-6.36'/><path"
              + " d='M21 3v6h-6'/></svg>"
              + TextUtils.htmlEncode(activity.getString(R.string.offline_retry))
              + "</button><div class='auto'><span class='dot'></span>"
              + TextUtils.htmlEncode(activity.getString(R.string.offline_auto))
              + "</div></div><script>setInterval(function(){if(navigator.onLine&&window.RalbeDexApp)RalbeDexApp.retry();},15000);</script></body></html>",
          "text/html",
          "utf-8",
          null);
      // The bottom color matches the end of the offline page's background gradient, and the top
      // matches its white start.
      activity.applyBarColors(Color.WHITE, Color.parseColor("#F1EDFF"));
      activity.revealWhenReady(true);
    }
  }

  @Override
  public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
    Log.w("RalbeDex", "WebView renderer gone; recreating");
    // Only the activity's main WebView is rebuilt. Any other view whose renderer is lost is left
    // as it is, but the loss is still reported as handled.
    if (view == activity.webView) {
      // The field is cleared first, so no later call through activity.webView reaches the
      // destroyed view.
      activity.webView = null;
      ((ViewGroup) view.getParent()).removeView(view);
      // A WebView whose renderer has gone cannot be reused. It is detached from its parent and
      // destroyed before the activity is recreated with fresh views.
      view.destroy();
      activity.recreate();
    }
    // Returning true tells the system the app has handled the loss, so the app process is not
    // killed.
    return true;
  }

  @Override
  public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    Uri url = request.getUrl();
    // false marks a navigation in the main WebView, where PopupWebViewClient passes true. The
    // returned value decides whether WebView cancels its own load.
    return activity.handleUrl(url, false);
  }
}
