/*
 * Finds the user's favorite words in a WebView page and shows their meanings as bubbles laid over
 * a FrameLayout. The embedded script defines a page function that scans text blocks and iframes
 * for each key and its variants. It returns JSON holding a signature, one best-placed rectangle
 * per key and a content-top line in CSS pixels. On the Java side, scheduleRefresh debounces
 * requests, refreshOverlays builds the keys JSON and asks the AnchorProvider, and the reply is
 * posted back to the main handler. applyAnchorPayload then scales, filters, dedupes and sorts the
 * anchors and shows them one after another. Scrolling, text selection, a preference switch and the
 * suppression check in NoteLauncher all hide the bubbles or hold refreshes back, through flags and
 * queued Runnables on one main-thread handler.
 */
package com.ixnora.ttsnote.views.wordmeaning;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.FrameLayout;

import util.NoteLauncher;

import com.ixnora.ttsnote.models.Note;

import prefs.PreferenceStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.Logger;

/**
 * WebView 收藏词气泡：在网页中查找收藏词位置并展示释义气泡。
 * 使用一次性脚本收集所有收藏词锚点。
 */
public final class WebWordMeaningOverlayManager {

    /**
     * Web 收藏词锚点收集脚本（收藏词以 JSON 数组字符串传入）。
     */
    public static final String FAVOR_WORD_ANCHOR_SCRIPT = "(function(){window.ttsnoteFavorAnchorInstalled=true;" +
            "window.ttsnoteIsCjkWordChar=function(ch){return !!ch&&/[\\u4e00-\\u9fa5]/.test(ch);};" +
            "window.ttsnoteIsAsciiWordChar=function(ch){return !!ch&&/[a-zA-Z0-9_]/.test(ch);};" +
            "window.ttsnoteIsAsciiTerm=function(term){var t=String(term||'').trim();return !!t&&/^[a-zA-Z0-9][a-zA-Z0-9''_-]*$/.test(t);};" +
            "window.ttsnoteBoundaryBlocks=function(before,after,term){if(window.ttsnoteIsAsciiTerm(term)){" +
            "return !window.ttsnoteIsAsciiWordChar(before)&&!window.ttsnoteIsAsciiWordChar(after);}" +
            "return !window.ttsnoteIsCjkWordChar(before)&&!window.ttsnoteIsCjkWordChar(after)" +
            "&&!window.ttsnoteIsAsciiWordChar(before)&&!window.ttsnoteIsAsciiWordChar(after);};" +
            "window.ttsnoteFindWordInText=function(text,word,ignoreCase){" +
            "var raw=String(word||'').trim();if(!raw||!text)return null;" +
            "var hay=ignoreCase?text.toLowerCase():text;" +
            "var needle=ignoreCase?raw.toLowerCase():raw;" +
            "if(!needle)return null;" +
            "if(!window.ttsnoteIsAsciiTerm(raw)){" +
            "var cjkIdx=hay.indexOf(needle);" +
            "if(cjkIdx>=0){return {start:cjkIdx,end:cjkIdx+needle.length};}return null;}" +
            "var idx=0;" +
            "while((idx=hay.indexOf(needle,idx))>=0){" +
            "var before=idx>0?text.charAt(idx-1):'';" +
            "var after=idx+needle.length<text.length?text.charAt(idx+needle.length):'';" +
            "if(window.ttsnoteBoundaryBlocks(before,after,raw)){" +
            "return {start:idx,end:idx+needle.length};}" +
            "idx++;}return null;};" +
            "window.ttsnoteFavorAnchorVersion=11;" +
            "window.ttsnoteNotifySelectionChange=function(){" +
            "try{var sel=window.getSelection();" +
            "var hasSel=!!sel&&!sel.isCollapsed&&String(sel.toString()||'').trim().length>0;" +
            "var text=hasSel?String(sel.toString()||''):'';" +
            "if(window.TtsNoteBridge&&window.TtsNoteBridge.onTextSelectionChanged){" +
            "window.TtsNoteBridge.onTextSelectionChanged(hasSel,text);}}" +
            "catch(e){}};" +
            "if(!window.ttsnoteSelectionChangeBound){" +
            "window.ttsnoteSelectionChangeBound=true;" +
            "document.addEventListener('selectionchange',window.ttsnoteNotifySelectionChange,{passive:true});}" +
            "window.ttsnoteNotifyBubbleScroll=function(){" +
            "try{if(window.TtsNoteBridge&&window.TtsNoteBridge.onWordBubblePageScroll){" +
            "window.TtsNoteBridge.onWordBubblePageScroll();}}catch(e){}};" +
            "window.ttsnoteBindBubbleScrollListener=function(el){" +
            "if(!el||el.ttsnoteBubbleScrollBound)return;" +
            "el.ttsnoteBubbleScrollBound=true;" +
            "el.addEventListener('scroll',window.ttsnoteNotifyBubbleScroll,{passive:true});};" +
            "window.ttsnoteRefreshBubbleScrollHooks=function(){" +
            "window.ttsnoteBindBubbleScrollListener(window);" +
            "window.ttsnoteBindBubbleScrollListener(document);" +
            "if(document.documentElement){window.ttsnoteBindBubbleScrollListener(document.documentElement);}" +
            "if(document.body){window.ttsnoteBindBubbleScrollListener(document.body);}" +
            "try{var nodes=document.querySelectorAll('*');" +
            "for(var si=0;si<nodes.length;si++){" +
            "var st=window.getComputedStyle(nodes[si]);if(!st)continue;" +
            "var oy=st.overflowY,ox=st.overflowX;" +
            "if(oy==='auto'||oy==='scroll'||oy==='overlay'||" +
            "ox==='auto'||ox==='scroll'||ox==='overlay'){" +
            "window.ttsnoteBindBubbleScrollListener(nodes[si]);}}}catch(e){}};" +
            "window.ttsnoteRefreshBubbleScrollHooks();" +
            "window.ttsnoteCollectFavorWordAnchors=function(keysArg,ignoreCase){" +
            "window.ttsnoteRefreshBubbleScrollHooks();" +
            "var keys=[];" +
            "if(Array.isArray(keysArg)){keys=keysArg;}" +
            "else if(typeof keysArg==='string'){try{keys=JSON.parse(keysArg)||[];}catch(e){keys=[];}}" +
            "function resolveKey(item){if(!item)return '';if(typeof item==='string')return item;" +
            "return item.key||item.term||'';}" +
            "function resolveTerm(item){if(!item)return '';if(typeof item==='string')return item;" +
            "return item.term||item.key||'';}" +
            "function normKey(s){return String(s||'').toLowerCase()" +
            ".replace(/^[^a-z0-9\\u4e00-\\u9fa5]+|[^a-z0-9\\u4e00-\\u9fa5]+$/g,'');}" +
            "var anchors=[];" +
            "var best={};" +
            "var vh=window.innerHeight||0;var preferredY=vh*0.45;" +
            "var skip={SCRIPT:1,STYLE:1,NOSCRIPT:1,TEXTAREA:1,INPUT:1,SELECT:1,OPTION:1};" +
            "function measureContentTopY(){" +
            "var inset=8;" +
            "if(vh<=0)return inset;" +
            "var maxBottom=inset;" +
            "function bumpBottom(r){" +
            "if(!r||r.height<4||r.width<8)return;" +
            "if(r.top>vh*0.38)return;if(r.bottom>vh*0.48)return;" +
            "if(r.bottom>maxBottom){maxBottom=r.bottom;}}" +
            "try{var nodes=document.querySelectorAll(" +
            "'header,nav,[class*=\"breadcrumb\"],[class*=\"bread-crumb\"],[class*=\"crumb\"],[class*=\"nav-path\"]," +
            "[role=\"banner\"],[class*=\"top-bar\"],[class*=\"topbar\"],[class*=\"site-nav\"]');" +
            "for(var ci=0;ci<nodes.length;ci++){bumpBottom(nodes[ci].getBoundingClientRect());}" +
            "var crumbs=document.querySelectorAll('a,span,p,div,li');" +
            "for(var bi=0;bi<crumbs.length;bi++){" +
            "var el=crumbs[bi];if(!el||el.children.length>8)continue;" +
            "var t=(el.innerText||'').replace(/\\s+/g,' ').trim();" +
            "if(t.length<3||t.length>96)continue;" +
            "if((t.match(/\\//g)||[]).length<1)continue;" +
            "if(!/\\w\\s*\\/\\s*\\w/.test(t))continue;" +
            "bumpBottom(el.getBoundingClientRect());}" +
            "}catch(e){}" +
            "var minBand=Math.round(vh*0.08);" +
            "if(maxBottom<minBand){maxBottom=minBand;}" +
            "return maxBottom+inset;}" +
            "var contentTopY=measureContentTopY();" +
            "function visible(rect){" +
            "if(!rect||(rect.width<=0&&rect.height<=0))return false;" +
            "var vw=window.innerWidth||0;var vh2=window.innerHeight||0;" +
            "if(vw<=0||vh2<=0)return false;" +
            "var inset=8;" +
            "if(rect.bottom>vh2-inset)return false;" +
            "var ax=rect.left+rect.width/2;var ay=rect.bottom;" +
            "if(rect.top<contentTopY)return false;" +
            "return ax>=inset&&ax<=vw-inset&&ay<=vh2-inset;}" +
            "function rectForRange(range,fallbackEl){" +
            "var rect=null;" +
            "try{var rects=range.getClientRects();" +
            "if(rects&&rects.length){" +
            "for(var ri=0;ri<rects.length;ri++){var r=rects[ri];if(r.width>0&&r.height>0){rect=r;break;}}}" +
            "if(!rect||rect.width<=0||rect.height<=0){rect=range.getBoundingClientRect();}}" +
            "catch(e){}" +
            "if((!rect||rect.width<=0||rect.height<=0)&&fallbackEl){" +
            "try{rect=fallbackEl.getBoundingClientRect();}catch(e2){}}" +
            "return rect;}" +
            "function consider(key,rect){" +
            "if(!key||!visible(rect))return;" +
            "var ax=rect.left+rect.width/2;var ay=rect.bottom;" +
            "var score=Math.abs(ay-preferredY);" +
            "var cur=best[key];" +
            "if(!cur||score<cur.score||(Math.abs(score-cur.score)<0.5&&ay>cur.ay)){" +
            "best[key]={key:key,x:ax,y:ay,top:rect.top,bottom:rect.bottom,left:rect.left,right:rect.right,score:score,ay:ay};}}" +
            "function forceConsider(key,x,y,top,bottom,left,right){" +
            "if(!key||!(x||x===0)||!(y||y===0))return;" +
            "var t=(top||top===0)?top:(y-20);var b=(bottom||bottom===0)?bottom:y;" +
            "var l=(left||left===0)?left:(x-20);var r=(right||right===0)?right:(x+20);" +
            "var score=Math.abs(y-preferredY);" +
            "var cur=best[key];" +
            "if(!cur||score<cur.score||(Math.abs(score-cur.score)<0.5&&y>cur.ay)){" +
            "best[key]={key:key,x:x,y:y,top:t,bottom:b,left:l,right:r,score:score,ay:y};}}" +
            "function extraNeedles(term){" +
            "var list=[];var t=String(term||'').trim();if(!t)return list;" +
            "var ascii=t.match(/[a-zA-Z][a-zA-Z0-9''_-]*/);" +
            "if(ascii&&ascii[0]){list.push(ascii[0]);}" +
            "var cjk=t.match(/[\\u4e00-\\u9fa5]+/);" +
            "if(cjk&&cjk[0]){list.push(cjk[0]);}" +
            "var stripped=t.replace(/[\uff08(].*$/,'').trim();" +
            "if(stripped&&stripped!==t){list.push(stripped);}" +
            "return list;}" +
            "function needlesFor(item){" +
            "var key=resolveKey(item);" +
            "var term=String(resolveTerm(item)||'').trim();" +
            "var list=[];" +
            "if(term){list.push(term);}" +
            "var extras=extraNeedles(term);" +
            "for(var ei=0;ei<extras.length;ei++){" +
            "if(extras[ei]&&list.indexOf(extras[ei])<0){list.push(extras[ei]);}}" +
            "var nk=normKey(term);" +
            "if(nk&&list.indexOf(nk)<0){list.push(nk);}" +
            "if(key&&list.indexOf(key)<0){list.push(key);}" +
            "if(typeof item==='object'&&item.inflections&&item.inflections.length){" +
            "for(var ii=0;ii<item.inflections.length;ii++){" +
            "var inf=item.inflections[ii];if(inf&&list.indexOf(inf)<0){list.push(inf);}}}" +
            "return {key:key,needles:list};}" +
            "function recordRangeHit(key,range,fallbackEl){" +
            "if(!key)return;" +
            "if(!range){consider(key,rectForRange(null,fallbackEl));return;}" +
            "consider(key,rectForRange(range,fallbackEl));}" +
            "function scanTextNode(node){" +
            "var text=node.nodeValue;if(!text||!/\\S/.test(text))return;" +
            "var parent=node.parentElement;if(!parent||skip[parent.tagName])return;" +
            "for(var i=0;i<keys.length;i++){" +
            "var pack=needlesFor(keys[i]);" +
            "if(!pack.key||!pack.needles.length)continue;" +
            "for(var ni=0;ni<pack.needles.length;ni++){" +
            "var hit=window.ttsnoteFindWordInText(text,pack.needles[ni],!!ignoreCase);" +
            "if(!hit)continue;" +
            "var range=document.createRange();" +
            "try{range.setStart(node,hit.start);range.setEnd(node,hit.end);" +
            "recordRangeHit(pack.key,range,parent);}catch(e){}" +
            "break;}}}" +
            "function scanMergedContainer(container){" +
            "if(!container||skip[container.tagName])return;" +
            "var textNodes=[];" +
            "try{var walker=document.createTreeWalker(container,NodeFilter.SHOW_TEXT,null,false);" +
            "var n;while(n=walker.nextNode()){" +
            "var p=n.parentElement;if(!p||skip[p.tagName])continue;" +
            "if(!n.nodeValue||!/\\S/.test(n.nodeValue))continue;" +
            "textNodes.push(n);}}catch(e){return;}" +
            "if(!textNodes.length)return;" +
            "var merged='',map=[];" +
            "for(var ti=0;ti<textNodes.length;ti++){" +
            "var tn=textNodes[ti];var tv=tn.nodeValue;" +
            "for(var pi=0;pi<tv.length;pi++){" +
            "map.push({node:tn,pos:pi});}" +
            "merged+=tv;}" +
            "for(var ki=0;ki<keys.length;ki++){" +
            "var pack=needlesFor(keys[ki]);" +
            "if(!pack.key||!pack.needles.length)continue;" +
            "for(var ni=0;ni<pack.needles.length;ni++){" +
            "var hit=window.ttsnoteFindWordInText(merged,pack.needles[ni],!!ignoreCase);" +
            "if(!hit||!map[hit.start]||!map[hit.end-1])continue;" +
            "var startMap=map[hit.start],endMap=map[hit.end-1];" +
            "var range=document.createRange();" +
            "try{range.setStart(startMap.node,startMap.pos);" +
            "range.setEnd(endMap.node,endMap.pos+1);" +
            "recordRangeHit(pack.key,range,container);}catch(e2){}" +
            "break;}}}" +
            "function walkRoot(root){" +
            "if(!root)return;" +
            "try{var blocks=root.querySelectorAll(" +
            "'p,li,td,th,h1,h2,h3,h4,h5,h6,blockquote,figcaption," +
            "div[class*=\"sub-title\"],div[class*=\"subtitle\"],div[class*=\"subhead\"]," +
            "div[class*=\"standfirst\"],div[class*=\"deck\"],div[class*=\"lead\"]');" +
            "for(var bi=0;bi<blocks.length;bi++){scanMergedContainer(blocks[bi]);}}catch(e){}}" +
            "if(document.body){walkRoot(document.body);}" +
            "try{" +
            "var frames=document.querySelectorAll('iframe');" +
            "for(var fi=0;fi<frames.length;fi++){" +
            "var doc=frames[fi].contentDocument;" +
            "if(doc&&doc.body){walkRoot(doc.body);}}}catch(e){}" +
            "var lastPick=window.ttsnoteNativeLastPickAnchor||window.ttsnoteLastPickAnchor;" +
            "if(typeof lastPick==='string'){try{lastPick=JSON.parse(lastPick);}catch(e){lastPick=null;}}" +
            "if(lastPick&&lastPick.term&&(lastPick.x||lastPick.x===0)&&(lastPick.y||lastPick.y===0)){" +
            "var scrollOk=Math.abs((lastPick.scrollX||0)-window.scrollX)<2" +
            "&&Math.abs((lastPick.scrollY||0)-window.scrollY)<2;" +
            "if(scrollOk){" +
            "var vw=window.innerWidth||0;var vh=window.innerHeight||0;" +
            "var inset=8;" +
            "var ax=lastPick.x,ay=lastPick.y;" +
            "if(ax>=inset&&ax<=vw-inset&&ay>=contentTopY&&ay<=vh-inset){" +
            "var lk=normKey(lastPick.term);" +
            "for(var li=0;li<keys.length;li++){" +
            "var lKey=resolveKey(keys[li]);" +
            "if(!lKey||normKey(lKey)!==lk||best[lKey])continue;" +
            "forceConsider(lKey,lastPick.x,lastPick.y,lastPick.top,lastPick.bottom,lastPick.left,lastPick.right);" +
            "}}}}" +
            "for(var k in best){if(best.hasOwnProperty(k))anchors.push(best[k]);}" +
            "var sig=(location.href||'')+'|'+Math.round(window.scrollX)+'|'+Math.round(window.scrollY)" +
            "+'|'+Math.round(window.innerWidth)+'|'+Math.round(window.innerHeight);" +
            "return JSON.stringify({sig:sig,anchors:anchors,contentTop:Math.round(contentTopY)," +
            "debugVer:window.ttsnoteFavorAnchorVersion||0,debugKeysLen:keys.length,debugAnchorLen:anchors.length});" +
            "};" +
            "})();";

    /**
     * Used only to convert the 8 dp viewport inset into pixels.
     */
    private final Activity act;
    /**
     * Coordinate space for all bubble positions; when it is null, every entry point clears the
     * overlays instead of working.
     */
    private final FrameLayout container;
    private final WordMeaningOverlayHost overlayHost;
    /**
     * Reloaded through WordMeaningOverlaySupport on every refresh and every payload, so favorites
     * edited between a request and its reply are still honoured. Only entries whose key equals
     * favorWordMapKey of their note are sent to the page.
     */
    private final HashMap favorWordMap = new HashMap();
    /**
     * Every debounce Runnable and every payload callback runs on this main-looper handler, so the
     * flags below are read and written on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Source of the zoom scale and scroll position; while it is null the scale falls back to 1 and
     * the no-argument onPageScroll does nothing.
     */
    private WebView webView;
    /**
     * Collects anchors from the page; refreshOverlays clears the overlays instead of refreshing
     * while it is unset.
     */
    private AnchorProvider anchorProvider;
    /**
     * Optional hook that decides when the anchor collection actually runs; when null, collection
     * runs at once.
     */
    private BeforeCollectAction beforeCollectAction;
    /**
     * Queued 280 ms after a forced scheduleRefresh; it resets fullRefreshPending only after
     * refreshOverlays returns.
     */
    private final Runnable settledRefreshTask;
    /**
     * Reposted on every scroll event, so it fires 120 ms after the last one.
     */
    private final Runnable scrollResumeTask;
    /**
     * Calls refreshOverlays(true) directly, with no extra debounce, 200 ms after scrolling
     * settles.
     */
    private final Runnable fullRefreshTask;
    /**
     * Queued 200 ms after a non-forced scheduleRefresh.
     */
    private final Runnable refreshTask;
    /**
     * Clears staggerActive once the last bubble of an entrance stagger has started.
     */
    private final Runnable staggerEndTask;
    /**
     * Marks that a debounced refresh task is queued; cleared when the task runs or is cancelled.
     */
    private boolean refreshScheduled = false;
    /**
     * ORed with force across coalesced schedule calls, so a later non-forced call cannot downgrade
     * a pending forced refresh.
     */
    private boolean fullRefreshPending = false;
    /**
     * True from a scroll event until scrollResumeTask runs; while set, refreshOverlays,
     * scheduleRefresh and applyAnchorPayload all return early.
     */
    private boolean scrolling = false;
    /**
     * While text is selected on the page, bubbles are cleared and no refresh is scheduled.
     */
    private boolean selectionActive = false;
    /**
     * While true, payloads that are not forced are dropped so the running entrance animation is
     * not restarted.
     */
    private boolean staggerActive = false;
    /**
     * Starts at Integer.MIN_VALUE so the first reported scroll position always counts as a change.
     */
    private int lastScrollX = Integer.MIN_VALUE;
    private int lastScrollY = Integer.MIN_VALUE;
    /**
     * Signature of the last payload that was applied; setting it to empty lets the next payload
     * through even when the page state is unchanged.
     */
    private String lastPayloadSig = "";

    /**
     * Creates the Runnables first; they reach other fields through self only when they run, so the
     * order of creation does not matter. Then it configures the bubble host to raise itself above
     * siblings, with 12 dp elevation.
     */
    public WebWordMeaningOverlayManager(Activity activity,
                                        FrameLayout frameLayout) {
        final WebWordMeaningOverlayManager self = this;
        this.staggerEndTask = () -> WebWordMeaningOverlayManager.this.endStagger();
        // Once scrolling has been quiet for 120 ms it clears the flag, then waits 200 ms more
        // before a full refresh, so bubbles come back about 320 ms after the last scroll event.
        this.scrollResumeTask = new Runnable() {
            @Override
            public void run() {
                WebWordMeaningOverlayManager.this.scrolling = false;
                // A selection that began during the scroll keeps bubbles off until
                // setSelectionActive(false) schedules a refresh.
                if (WebWordMeaningOverlayManager.this.selectionActive) {
                    return;
                }
                self.handler.removeCallbacks(self.fullRefreshTask);
                self.handler.postDelayed(self.fullRefreshTask, 200L);
            }
        };
        this.fullRefreshTask = new Runnable() {
            @Override
            public void run() {
                self.refreshOverlays(true);
            }
        };
        // Reads fullRefreshPending before resetting it, so refreshOverlays gets the combined force
        // value of every call that was coalesced into this run.
        this.refreshTask = new Runnable() {
            @Override
            public void run() {
                boolean pending = self.fullRefreshPending;
                self.refreshScheduled = false;
                self.fullRefreshPending = false;
                self.refreshOverlays(pending);
            }
        };
        this.settledRefreshTask = new Runnable() {
            @Override
            public void run() {
                boolean pending = self.fullRefreshPending;
                self.refreshScheduled = false;
                self.refreshOverlays(pending);
                self.fullRefreshPending = false;
            }
        };
        this.act = activity;
        this.container = frameLayout;
        this.overlayHost = new WordMeaningOverlayHost(activity, frameLayout);
        this.overlayHost.setBringChildToFront(true);
        this.overlayHost.setBubbleElevationDp(12);
    }

    public interface AnchorCallback {

        void onAnchors(String payload);
    }


    /**
     * Starts each bubble 100 ms after the one before it and marks the stagger active until the
     * last one starts. For 4 entries, staggerEndTask fires after 300 ms; Math.max keeps the delay
     * at 0 for one entry or none.
     */
    private void showStaggered(ArrayList entries, int contentTopY) {
        cancelStagger();
        this.staggerActive = true;
        Logger.d("web word meaning stagger start count=" + entries.size() + " contentTopHostY=" + contentTopY);
        this.overlayHost.showWithEntranceStagger(entries, 100, contentTopY);
        this.handler.postDelayed(this.staggerEndTask, Math.max(0L, ((long) (entries.size() - 1)) * 100));
    }

    /**
     * Only drops the flag and the queued end task; the bubbles already shown are not touched.
     */
    private void cancelStagger() {
        this.handler.removeCallbacks(this.staggerEndTask);
        this.staggerActive = false;
    }

    /**
     * Returns the WebView zoom factor, which maps CSS pixels from the script to view pixels; a
     * null WebView or a non-positive scale yields 1.
     */
    private float currentScale() {
        WebView webView = this.webView;
        if (webView == null) {
            return 1.0f;
        }
        float scale = webView.getScale();
        return scale > 0.0f ? scale : 1.0f;
    }

    /**
     * Cancels every queued refresh, hides the bubbles and resets the signature, so the payload
     * that arrives after scrolling is not dropped as a duplicate. Then it restarts the 120 ms
     * scroll-settle timer.
     */
    private void handleScrollStart() {
        this.handler.removeCallbacks(this.settledRefreshTask);
        this.handler.removeCallbacks(this.fullRefreshTask);
        this.handler.removeCallbacks(this.refreshTask);
        this.refreshScheduled = false;
        this.fullRefreshPending = false;
        cancelStagger();
        this.overlayHost.hideForScroll();
        this.lastPayloadSig = "";
        // During a selection the scrolling flag and the resume timer are skipped; only deselection
        // brings bubbles back.
        if (this.selectionActive) {
            return;
        }
        this.scrolling = true;
        this.handler.removeCallbacks(this.scrollResumeTask);
        this.handler.postDelayed(this.scrollResumeTask, 120L);
    }

    /**
     * Checks a point in container pixels against the container bounds shrunk by an 8 dp inset and,
     * when contentTopY is positive, also requires y at or below that line. For a 1080 px wide
     * container at 3x density the inset is 24 px, so x must lie between 24 and 1056.
     */
    private boolean isAnchorInViewport(int x, int y, int contentTopY) {
        FrameLayout frameLayout = this.container;
        if (frameLayout == null) {
            return false;
        }
        int width = frameLayout.getWidth();
        int height = this.container.getHeight();
        if (width <= 0) {
            return false;
        }
        if (height <= 0) {
            return false;
        }
        int inset = Logger.dpToPx(this.act, 8.0f);
        return (contentTopY <= 0 || y >= contentTopY) && x >= inset && x <= width - inset && y >= inset && y <= height - inset;
    }

    /**
     * Turns a script payload into bubbles. It exits while disabled, selecting, suppressed or
     * scrolling, and skips a payload whose signature matches the last one or one that arrives
     * during a stagger, unless force is set. Each anchor is scaled, checked against the viewport,
     * and kept only if it is the best candidate for its note.
     */
    public void applyAnchorPayload(String payload, boolean force) {
        if (this.container != null && isEnabled() && !this.selectionActive) {
            if (NoteLauncher.isOverlaySuppressed() || this.scrolling) {
                return;
            }
            // An empty payload means nothing to show, so bubbles are cleared and the signature is
            // reset.
            if (TextUtils.isEmpty(payload)) {
                clearOverlays(true);
                return;
            }
            try {
                JSONObject json = new JSONObject(payload);
                String sig = json.optString("sig", "");
                // The script builds sig from the URL, the rounded scroll offsets and the viewport
                // size, so a payload for an unchanged viewport is ignored.
                if (!force && TextUtils.equals(sig, this.lastPayloadSig)) {
                    return;
                }
                if (this.staggerActive && !force) {
                    Logger.d("web word meaning stagger skip duplicate refresh");
                    return;
                }
                this.lastPayloadSig = sig;
                WordMeaningOverlaySupport.reloadFavorWordMap(this.favorWordMap);
                if (this.favorWordMap.isEmpty()) {
                    return;
                }
                // contentTop marks the bottom of the page's header and navigation band in CSS
                // pixels; scaled here, it becomes the upper limit for bubbles.
                int contentTopY = toViewportY(json.optDouble("contentTop", 0.0d));
                JSONArray anchors = json.optJSONArray("anchors");
                int length = anchors == null ? 0 : anchors.length();
                if (length == 0) {
                    Logger.d("web word meaning overlays skipped: no anchors on page, favorKeys=" + this.favorWordMap.size());
                    return;
                }
                Logger.d("web word meaning overlay anchors=" + length + ", favorKeys=" + this.favorWordMap.size());
                HashMap map = new HashMap();
                for (int i = 0; i < anchors.length(); i++) {
                    JSONObject anchor = anchors.optJSONObject(i);
                    if (anchor != null) {
                        // Keys are normalized before lookup, so keys that differ only in whatever
                        // normalizeWordKey changes find the same note.
                        String wordKey = WordMeaningOverlaySupport.normalizeWordKey(anchor.optString("key", ""));
                        if (!wordKey.isEmpty()) {
                            Note note = WordMeaningOverlaySupport.lookupFavorWord(this.favorWordMap, wordKey);
                            if (note != null && WordMeaningOverlaySupport.shouldShowBubble(note)) {
                                String mapKey = WordMeaningOverlaySupport.favorWordMapKey(note);
                                String display = WordMeaningOverlaySupport.buildBubbleDisplay(note);
                                if (!display.isEmpty()) {
                                    int anchorX = toViewportX(anchor.optDouble("x", 0.0d));
                                    double y = anchor.optDouble("y", 0.0d);
                                    // Missing edges fall back the same way as forceConsider in the
                                    // script: the top is 20 units above y, left and right are 20
                                    // units either side of x, and the bottom is y.
                                    double bottom = anchor.has("bottom") ? anchor.optDouble("bottom") : y;
                                    double top = anchor.has("top") ? anchor.optDouble("top") : y - 20.0d;
                                    double left = anchor.has("left") ? anchor.optDouble("left") : anchor.optDouble("x", 0.0d) - 20.0d;
                                    double right = anchor.has("right") ? anchor.optDouble("right") : anchor.optDouble("x", 0.0d) + 20.0d;
                                    int bottomY = toViewportY(bottom);
                                    int topY = toViewportY(top);
                                    int leftX = toViewportX(left);
                                    int rightX = toViewportX(right);
                                    // The viewport test uses the word's bottom edge, the same
                                    // point where the bubble is anchored.
                                    if (isAnchorInViewport(anchorX, bottomY, contentTopY)) {
                                        // The note is copied into the entry; the arguments are the
                                        // anchor point, the word top, the map key and the word's
                                        // box as left, top, right and bottom.
                                        WordMeaningOverlayEntry entry = new WordMeaningOverlayEntry(WordMeaningOverlaySupport.copyOverlayNote(note), display, anchorX, bottomY, topY, mapKey, leftX, topY, rightX, bottomY);
                                        WordMeaningOverlayEntry current = (WordMeaningOverlayEntry) map.get(mapKey);
                                        // Different keys or inflections can resolve to the same
                                        // note, so at most one entry per note key survives, chosen
                                        // by isBetterCandidate.
                                        if (current == null || WordMeaningOverlaySupport.isBetterCandidate(entry, current)) {
                                            map.put(mapKey, entry);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                ArrayList<WordMeaningOverlayEntry> entries = new ArrayList<>(map.values());
                // The signature is not reset here, so the same viewport state is not tried again
                // until scrolling or a forced refresh.
                if (entries.isEmpty()) {
                    Logger.d("web word meaning overlays skipped: no visible favor words with meaning");
                    clearOverlays(false);
                    return;
                }
                // 按锚点自上而下、自左而右排序
                Collections.sort(entries, (first, second) -> {
                    int firstY = first.anchorY;
                    int secondY = second.anchorY;
                    return firstY != secondY ? firstY - secondY : first.anchorX - second.anchorX;
                });
                showStaggered(entries, contentTopY);
            } catch (Exception e) {
                Logger.d("web word meaning overlay failed: " + e.getMessage());
                cancelStagger();
                clearOverlays(false);
            }
        } else {
            // Reached without a container, when disabled, or while text is selected; the signature
            // is kept.
            clearOverlays(false);
        }
    }

    /**
     * Clears the bubbles and resets the signature, so the next payload is applied even when
     * unchanged.
     */
    public void clearOverlays() {
        clearOverlays(true);
    }

    /**
     * Removes all five handler tasks before clearing, so none of them refreshes after teardown.
     */
    public void destroy() {
        this.handler.removeCallbacks(this.settledRefreshTask);
        this.handler.removeCallbacks(this.scrollResumeTask);
        this.handler.removeCallbacks(this.fullRefreshTask);
        this.handler.removeCallbacks(this.refreshTask);
        this.handler.removeCallbacks(this.staggerEndTask);
        cancelStagger();
        clearOverlays(true);
    }

    /**
     * Only the stored value "0" disables the feature; a missing preference defaults to "1", and
     * any other value enables it.
     */
    public boolean isEnabled() {
        return !"0".equals(
                PreferenceStore.getString(PreferenceStore.KEY_WEB_WORD_MEANING_ENABLED, "1"));
    }

    public boolean isSelectionActive() {
        return this.selectionActive;
    }

    /**
     * Unlike onPageScroll it does not compare positions, so each call hides the bubbles and
     * restarts the settle timer.
     */
    public void notifyWebContentScroll() {
        if (this.container != null && isEnabled()) {
            handleScrollStart();
        }
    }

    /**
     * Cancels the queued refreshes but not scrollResumeTask, and resets the signature so the new
     * page's first payload is always accepted.
     */
    public void onPageLoadStarted() {
        this.handler.removeCallbacks(this.settledRefreshTask);
        this.handler.removeCallbacks(this.refreshTask);
        this.handler.removeCallbacks(this.fullRefreshTask);
        this.refreshScheduled = false;
        this.fullRefreshPending = false;
        cancelStagger();
        this.lastPayloadSig = "";
        WordMeaningOverlayHost wordMeaningOverlayHost = this.overlayHost;
        if (wordMeaningOverlayHost != null) {
            wordMeaningOverlayHost.hideForScroll();
        }
    }

    /**
     * Repeated reports of the same position are ignored, so layout passes that report no movement
     * do not hide the bubbles.
     */
    public void onPageScroll(int scrollX, int scrollY) {
        if (this.container != null && isEnabled() && (scrollX != this.lastScrollX || scrollY != this.lastScrollY)) {
            this.lastScrollX = scrollX;
            this.lastScrollY = scrollY;
            handleScrollStart();
        }
    }

    /**
     * Runs refreshOverlays at once; the deferral comes from the container.post that calls it.
     */
    private void postRefresh(boolean force) {
        refreshOverlays(force);
    }

    /**
     * Respects the suppression check in NoteLauncher; the two-argument form can bypass it.
     */
    public void scheduleRefresh(boolean force) {
        scheduleRefresh(force, false);
    }

    public void setAnchorProvider(AnchorProvider anchorProvider) {
        this.anchorProvider = anchorProvider;
    }

    /**
     * Does not write the preference; enabling still goes through isEnabled, so a stored "0" keeps
     * the bubbles off.
     */
    public void setEnabled(boolean enabled) {
        if (enabled) {
            scheduleRefresh(true);
        } else {
            clearOverlays(true);
        }
    }

    public void setPullRefreshGuard(
            WordMeaningOverlayHost.PullRefreshGuard pullRefreshGuard) {
        this.overlayHost.setPullRefreshGuard(pullRefreshGuard);
    }

    /**
     * Acts only on a change of state. Selecting cancels all refresh work and clears the bubbles;
     * deselecting schedules a forced refresh 280 ms later.
     */
    public void setSelectionActive(boolean active) {
        if (this.selectionActive == active) {
            return;
        }
        this.selectionActive = active;
        if (active) {
            cancelStagger();
            this.handler.removeCallbacks(this.settledRefreshTask);
            this.handler.removeCallbacks(this.fullRefreshTask);
            this.handler.removeCallbacks(this.refreshTask);
            this.refreshScheduled = false;
            this.fullRefreshPending = false;
            clearOverlays(true);
            return;
        }
        scheduleRefresh(true);
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    private void applyPayloadNow(String payload, boolean force) {
        applyAnchorPayload(payload, force);
    }

    /**
     * The callback may arrive on any thread, so applying is posted to the main handler, where all
     * overlay state lives.
     */
    private void postApplyPayload(boolean force, String payload) {
        this.handler.post(() -> applyPayloadNow(payload, force));
    }

    private void endStagger() {
        this.staggerActive = false;
    }

    /**
     * Case-insensitive matching is on unless the preference is "0"; refreshOverlays only builds
     * this call after checking that anchorProvider was set.
     */
    private void requestAnchors(String keysJson, boolean force) {
        boolean ignoreCase = !"0".equals(
                PreferenceStore.getString(PreferenceStore.KEY_WORD_MEANING_IGNORE_CASE, "1"));

        this.anchorProvider.collectAnchors(keysJson, ignoreCase, s -> postApplyPayload(force, s));
    }

    /**
     * Converts CSS pixels to view pixels by the WebView scale; with scale 2.625, a value of 100
     * gives 262.5, which rounds to 263.
     */
    private int toViewportX(double value) {
        return Math.round((float) value * currentScale());
    }

    private int toViewportY(double value) {
        return Math.round((float) value * currentScale());
    }

    /**
     * Receives the keys as a JSON array of objects with key, term and an optional inflections
     * array, and must report the page's JSON reply, or an empty string, to the callback.
     */
    public interface AnchorProvider {


        void collectAnchors(String keysJson, boolean ignoreCase, AnchorCallback anchorCallback);
    }

    /**
     * Receives the collection Runnable and decides when, or whether, to run it; refreshOverlays
     * returns right after handing it over.
     */
    public interface BeforeCollectAction {


        void run(Runnable runnable);
    }

    /**
     * Passing false keeps the signature, so an identical payload stays ignored afterwards.
     */
    public void clearOverlays(boolean resetSig) {
        cancelStagger();
        this.overlayHost.clear();
        if (resetSig) {
            this.lastPayloadSig = "";
        }
    }

    /**
     * Debounces refreshes. Each call removes both queued refresh tasks, so at most one is pending.
     * For example, a non-forced call followed within 200 ms by a forced one leaves only
     * settledRefreshTask, due 280 ms after the second call, with fullRefreshPending true.
     */
    public void scheduleRefresh(boolean force, boolean ignoreSuppression) {
        if (this.container == null || this.selectionActive || (!ignoreSuppression && NoteLauncher.isOverlaySuppressed()) || this.scrolling) {
            return;
        }
        // When disabled, pending state is dropped and bubbles are cleared, but the signature is
        // kept.
        if (!isEnabled()) {
            this.refreshScheduled = false;
            this.fullRefreshPending = false;
            clearOverlays(false);
            return;
        }
        this.fullRefreshPending = this.fullRefreshPending || force;
        this.handler.removeCallbacks(this.settledRefreshTask);
        this.handler.removeCallbacks(this.refreshTask);
        this.refreshScheduled = true;
        if (force) {
            this.handler.postDelayed(this.settledRefreshTask, 280L);
            return;
        }
        this.handler.postDelayed(this.refreshTask, 200L);
    }

    public void setBeforeCollectAction(
            BeforeCollectAction beforeCollectAction) {
        this.beforeCollectAction = beforeCollectAction;
    }

    /**
     * Reads the WebView's current scroll offsets and passes them on, so only a real change hides
     * the bubbles.
     */
    public void onPageScroll() {
        if (this.webView != null) {
            onPageScroll(this.webView.getScrollX(), this.webView.getScrollY());
        }
    }

    /**
     * Builds the keys JSON from the reloaded favorites and starts anchor collection, either
     * directly or through beforeCollectAction. It clears instead when the container or provider is
     * missing, when text is selected, when disabled, or when there are no favorites, and it skips
     * quietly while suppressed or scrolling.
     */
    private void refreshOverlays(boolean force) {
        FrameLayout frameLayout = this.container;
        if (frameLayout != null && this.anchorProvider != null) {
            if (this.selectionActive) {
                clearOverlays(true);
                return;
            }
            if (NoteLauncher.isOverlaySuppressed() || this.scrolling) {
                return;
            }
            if (!isEnabled()) {
                Logger.d("web word meaning overlays disabled by pref");
                clearOverlays(false);
                return;
            }
            // A container that has not been laid out yet has zero size; the refresh is reposted to
            // the container's queue and retried after layout.
            if (frameLayout.getWidth() > 0 && this.container.getHeight() > 0) {
                WordMeaningOverlaySupport.reloadFavorWordMap(this.favorWordMap);
                if (this.favorWordMap.isEmpty()) {
                    clearOverlays(true);
                    return;
                }
                JSONArray keys = new JSONArray();
                // Entries stored under a key other than favorWordMapKey of their note are skipped,
                // so each note is sent once under its canonical key.
                for (Map.Entry entry : (Set<Map.Entry>) this.favorWordMap.entrySet()) {
                    Note note = (Note) entry.getValue();
                    String mapKey = WordMeaningOverlaySupport.favorWordMapKey(note);
                    if (mapKey.equals((String) entry.getKey())) {
                        JSONObject item = new JSONObject();
                        try {
                            item.put("key", mapKey);
                            String title = mapKey;
                            if (note != null) {
                                title = note.getTitle();
                            }
                            // The page searches for the note title first and falls back to the map
                            // key when the title is empty.
                            item.put("term", TextUtils.isEmpty(title) ? entry.getKey() : title);
                            JSONArray inflections = new JSONArray();
                            // Inflected forms are derived from the map key; the script adds them
                            // as extra search strings after the term and key.
                            for (String needle : WordMeaningOverlaySupport.buildInflectionNeedles((String) entry.getKey())) {
                                inflections.put(needle);
                            }
                            if (inflections.length() > 0) {
                                item.put("inflections", inflections);
                            }
                        } catch (JSONException e) {
                            continue;
                        }
                        keys.put(item);
                    }
                }
                final String keysJson = keys.toString();
                // These size checks only choose what to log; the full key list is sent in every
                // case.
                if (keys.length() <= 3) {
                    Logger.d("web favor overlay keys empty");
                } else if (keysJson.length() <= 200) {
                    Logger.d("web favor overlay keys=" + keysJson);
                }
                // Captures keysJson and force so the collection can run later, from
                // beforeCollectAction.
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        requestAnchors(keysJson, force);
                    }
                };
                BeforeCollectAction beforeCollectAction = this.beforeCollectAction;
                if (beforeCollectAction != null) {
                    beforeCollectAction.run(runnable);
                    return;
                } else {
                    runnable.run();
                    return;
                }
            }
            // 容器尚未完成布局，稍后重试
            this.container.post(() -> postRefresh(force));
        } else {
            // Without a container or an anchor provider, nothing can be placed, so the bubbles are
            // cleared and the signature is reset.
            clearOverlays(true);
        }
    }
}
