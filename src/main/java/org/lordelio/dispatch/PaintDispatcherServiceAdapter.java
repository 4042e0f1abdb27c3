/*
 * Routes every PaintDispatcher call to a delegate held in a single field, so the implementation
 * behind the interface can be replaced at runtime through setDefaultImpl. Each method passes its
 * arguments on unchanged and in the same order, and returns the delegate's result unchanged. The
 * adapter adds no checks, state or logic of its own. The delegate must be installed before the
 * first call: until then the field is null and every method throws NullPointerException.
 */
package org.lordelio.dispatch;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.RepaintManager;

import org.lordelio.audio.AudioClip;
import org.lordelio.ext.services.adapter.ServiceAdapter;
import org.lordelio.model.appframe.in.MediaEventMsgIn;
import org.lordelio.model.appframe.out.AccessibilityMsgOut;
import org.lordelio.model.appframe.out.FocusEventMsgOut;
import org.lordelio.toolkit.WebWindowPeer;
import org.lordelio.toolkit.api.audio.MediaHandler;
import org.lordelio.toolkit.api.car.WebUIState;
import org.lordelio.toolkit.api.clipboard.PasteRequestContext;
import org.lordelio.toolkit.api.clipboard.LordelioClipboardData;
import org.lordelio.toolkit.api.component.HtmlPanel;
import org.lordelio.toolkit.api.component.HtmlPanelNode;
import org.lordelio.toolkit.api.file.LordelioFileChooserProvider;

/**
 * Serves callers as a PaintDispatcher. As a ServiceAdapter over the same interface, it supplies
 * setDefaultImpl as the one entry point for installing the delegate.
 */
public class PaintDispatcherServiceAdapter implements PaintDispatcher, ServiceAdapter<PaintDispatcher>{

	/**
	 * The adapter's only state. Every forwarded call reads it afresh, so replacing it redirects
	 * all later calls at once. It is private, so setDefaultImpl is the only way to change it.
	 */
	private PaintDispatcher defaultImpl;
    	
	/**
	 * The boxed Integer is handed over as-is, so a null ping average reaches the delegate instead
	 * of failing here on unboxing.
	 */
	@Override
	public void paintAck(String ackId, Integer pingAvg,String tabId) {
		defaultImpl.paintAck(ackId,pingAvg,tabId);
	}

    /**
     * Asks the delegate on every call without caching, so a change in the delegate's answer shows
     * up at the next call.
     */
    @Override
    public boolean isDynamicPaintAckTimeoutEnabled() {
        return defaultImpl.isDynamicPaintAckTimeoutEnabled();
    }

    /**
     * Returns the delegate's RepaintManager instance itself, so anything a caller changes on it
     * changes the delegate's object.
     */
    @Override
	public RepaintManager getDefaultRepaintManager() {
		return defaultImpl.getDefaultRepaintManager();
	}

	/**
	 * The Rectangle is passed by reference with no copy made here, so the caller and the delegate
	 * see the same mutable object.
	 */
	@Override
	public void notifyWindowAreaRepainted(String tab, Rectangle r) {
		defaultImpl.notifyWindowAreaRepainted(tab,r);
	}
	
	@Override
	public void notifyWindowClosed(WebWindowPeer peer) {
		defaultImpl.notifyWindowClosed(peer);
	}

	@Override
	public void notifyMoveWindowTab(Window window, Point location) {
		defaultImpl.notifyMoveWindowTab(window, location);
	}	
	
	@Override
	public void notifyTabClosed(String tabId) {
		defaultImpl.notifyTabClosed(tabId);
	}	

	@Override
	public void notifyWindowActivated(Window activeWindow, Window lastKnownActiveWindow) {
		defaultImpl.notifyWindowActivated(activeWindow,lastKnownActiveWindow);
	}

	@Override
	public void notifyWindowDeactivated(Window oldActiveWindow) {
		defaultImpl.notifyWindowDeactivated(oldActiveWindow);
	}

	@Override
	public void notifyWindowZOrderChanged(Window w) {
		defaultImpl.notifyWindowZOrderChanged(w);
	}

	@Override
	public void notifyWindowStateChanged() {
		defaultImpl.notifyWindowStateChanged();
	}

	@Override
	public void notifyWindowRepaintAll() {
		defaultImpl.notifyWindowRepaintAll();
	}
	
	@Override
	public void notifyWindowDecorationUpdated(String tabId,Dimension windowSize, Insets windowDecorationInsets) {
		defaultImpl.notifyWindowDecorationUpdated(tabId,windowSize, windowDecorationInsets);
	}

	@Override
	public void notifyScreenSizeChanged(String tabId) {
		defaultImpl.notifyScreenSizeChanged(tabId);
	}

	/**
	 * The adapter does not compare from and to, so a move whose rectangles are equal is still
	 * forwarded.
	 */
	@Override
	public void notifyWindowMoved(Window w,int zIndex, Rectangle from, Rectangle to) {
		defaultImpl.notifyWindowMoved(w, zIndex, from, to);
	}

	@Override
	public void notifyWindowDockStateChanged() {
		defaultImpl.notifyWindowDockStateChanged();
	}

	@Override
	public void notifyWindowSwitchList() {
		defaultImpl.notifyWindowSwitchList();
	}

	@Override
	public void notifyFocusEvent(FocusEventMsgOut msg) {
		defaultImpl.notifyFocusEvent(msg);
	}

	/**
	 * There are three overloads of notifyAccessibilityInfoUpdate, and each calls the delegate
	 * overload with the identical parameter list. The component-based, message-based and
	 * no-argument forms therefore stay separate paths in the delegate.
	 */
	@Override
	public void notifyAccessibilityInfoUpdate(Component component,int pageX, int pageY) {
		defaultImpl.notifyAccessibilityInfoUpdate(component,pageX, pageY);
	}
	
	@Override
	public void notifyAccessibilityInfoUpdate(AccessibilityMsgOut accessibilityMsg){
		defaultImpl.notifyAccessibilityInfoUpdate(accessibilityMsg);
	}

	@Override
	public void notifyAccessibilityInfoUpdate() {
		defaultImpl.notifyAccessibilityInfoUpdate();
	}

	@Override
	public void clearAccessibilityInfoState() {
		defaultImpl.clearAccessibilityInfoState();
	}
	
	/**
	 * Both cursors are forwarded without being compared, so a call where c equals lastSetCursor
	 * still reaches the delegate.
	 */
	@Override
	public void notifyCursorUpdate(Cursor c,Cursor lastSetCursor, WebWindowPeer dragComp) {
		defaultImpl.notifyCursorUpdate(c, lastSetCursor, dragComp);
	}
	
	@Override
	public void notifyOpenLinkAction(URI uri) {
		defaultImpl.notifyOpenLinkAction(uri);
	}
	
	@Override
	public void notifyUrlRedirect(String uri) {
		defaultImpl.notifyUrlRedirect(uri);
	}
	
	@Override
	public void notifyCopyEvent(LordelioClipboardData data) {
		defaultImpl.notifyCopyEvent(data);
	}

	@Override
	public void requestBrowserClipboard(PasteRequestContext acm) {
		defaultImpl.requestBrowserClipboard(acm);
	}

	/**
	 * The boolean comes straight from the delegate, and the adapter attaches no meaning of its own
	 * to true or false.
	 */
	@Override
	public boolean closePasteRequestDialog() {
		return defaultImpl.closePasteRequestDialog();
	}

	/**
	 * The overload that takes a window and the one that takes none each map to the delegate's
	 * matching overload; neither calls the other here.
	 */
	@Override
	public void notifyFileDialogActive(Window window) {
		defaultImpl.notifyFileDialogActive(window);
	}

	@Override
	public void notifyFileDialogActive() {
		defaultImpl.notifyFileDialogActive();
	}

	@Override
	public void notifyFileDialogHidden() {
		defaultImpl.notifyFileDialogHidden();
	}
	@Override
	public void notifyDownloadSelectedFile() {
		defaultImpl.notifyDownloadSelectedFile();
	}
	@Override
	public void notifyDeleteSelectedFile() {
		defaultImpl.notifyDeleteSelectedFile();
	}
	@Override
	public void notifyCancelFileSelection() {
		defaultImpl.notifyCancelFileSelection();
	}

	@Override
	public void notifyFileRequested(File f, FileOperation op) {
		defaultImpl.notifyFileRequested(f, op);
	}

	@Override
	public void notifyPrintPdfFile(ByteArrayOutputStream data) {
		defaultImpl.notifyPrintPdfFile(data);
	}

	@Override
	public LordelioFileChooserProvider getFileChooserDialog() {
		return defaultImpl.getFileChooserDialog();
	}

	@Override
	public void notifyFileDialogError(String msg, String details) {
		defaultImpl.notifyFileDialogError(msg,details);
	}

	@Override
	public void notifyApplicationExiting() {
		defaultImpl.notifyApplicationExiting();
	}

	/**
	 * The no-argument form above does not call this one with a default. Any wait it implies is
	 * chosen entirely by the delegate, while this form passes waitBeforeKill through unchanged.
	 */
	@Override
    public void notifyApplicationExiting(int waitBeforeKill) {
        defaultImpl.notifyApplicationExiting(waitBeforeKill);
    }

	@Override
	public void notifyComponentTreeRequested() {
		defaultImpl.notifyComponentTreeRequested();
	}

	@Override
	public void notifyRequestComponentTreeElement(String elemId) {
		defaultImpl.notifyRequestComponentTreeElement(elemId);
	}

	/**
	 * The byte array is passed by reference with no copy, so the caller and the delegate share one
	 * array.
	 */
	@Override
	public void notifyActionEvent(String actionName, String tag,String tabId, byte[] data) {
		defaultImpl.notifyActionEvent(actionName, tag,tabId, data);
	}

	@Override
	public void notifyActionCall(String tabId, String actionId, String compId,String actionName, byte[] data,boolean jsonResp) {
		defaultImpl.notifyActionCall(tabId,actionId, compId,actionName, data,jsonResp);
	}

	@Override
	public void registerWebContainer(Container container) {
		defaultImpl.registerWebContainer(container);
	}

	/**
	 * Like the other registry getters here, this returns the delegate's object directly. Whether
	 * the result is a live view or a snapshot depends on the delegate.
	 */
	@Override
	public Map<Window, List<Container>> getRegisteredWebContainersAsMap() {
		return defaultImpl.getRegisteredWebContainersAsMap();
	}

	/**
	 * Registration and lookup both go to whichever delegate is installed at the time of the call.
	 * If the delegate is swapped between registering a panel and looking it up, the earlier
	 * registration is not seen through this adapter.
	 */
	@Override
	public void registerHtmlPanel(HtmlPanel hp) {
		defaultImpl.registerHtmlPanel(hp);
	}

	@Override
	public void registerHtmlPanelNode(HtmlPanelNode hpn) {
		defaultImpl.registerHtmlPanelNode(hpn);
	}

	@Override
	public HtmlPanel findHtmlPanelById(String id) {
		return defaultImpl.findHtmlPanelById(id);
	}

	@Override
	public HtmlPanelNode findHtmlPanelNodeById(String id) {
		return defaultImpl.findHtmlPanelNodeById(id);
	}

	@Override
	public Map<Window, List<HtmlPanelNode>> getRegisteredHtmlPanelNodesAsMap() {
		return defaultImpl.getRegisteredHtmlPanelNodesAsMap();
	}
	/**
	 * The set getter and the per-window map getter below both come from the same delegate. They
	 * stay consistent with each other only as far as the delegate keeps them so.
	 */
	@Override
	public void registerWebComponentForDirectRendering(JComponent component){
		defaultImpl.registerWebComponentForDirectRendering(component);
	}
	
	@Override
	public Set<JComponent> getRegisteredWebComponentsForDirectRendering() {
		return defaultImpl.getRegisteredWebComponentsForDirectRendering();
	}

	@Override
	public Map<Window, List<JComponent>> getRegisteredWebComponentsForDirectRenderingAsMap() {
		return defaultImpl.getRegisteredWebComponentsForDirectRenderingAsMap();
	}

	@Override
	public void notifyWebComponentDisposed(String compId) {
		defaultImpl.notifyWebComponentDisposed(compId);
	}

	@Override
	public void notifyNewDirtyRegionQueued(Container container) {
		defaultImpl.notifyNewDirtyRegionQueued(container);
	}

	@Override
	public void notifyBeep() {
		defaultImpl.notifyBeep();
	}

	@Override
	public void notifyAudioEventDispose(AudioClip clip){
		defaultImpl.notifyAudioEventDispose(clip);
	}

	@Override
	public void notifyAudioEventUpdate(AudioClip clip,Float volume, Integer state){
		defaultImpl.notifyAudioEventUpdate(clip,volume,state);
	}

	@Override
	public void notifyAudioEventStop(AudioClip clip){
		defaultImpl.notifyAudioEventStop(clip);
	}

	/**
	 * The mp3 byte array is shared rather than copied, and the boxed volume and state may be null
	 * because they are not unboxed here.
	 */
	@Override
	public void notifyAudioEventPlay(AudioClip clip,byte[] mp3Data,Float volume,Integer state){
		defaultImpl.notifyAudioEventPlay(clip,mp3Data,volume,state);
	}
	
	/**
	 * The delegate's result is returned without a null check, so a lookup for an unknown id
	 * returns whatever the delegate gives back.
	 */
	@Override
	public AudioClip findAudioClip(String id) {
		return defaultImpl.findAudioClip(id);
	}

	@Override
	public MediaHandler findMediaHandler(String id) {
		return defaultImpl.findMediaHandler(id);
	}

	@Override
	public void handleMediaEvent(MediaEventMsgIn event) {
		defaultImpl.handleMediaEvent(event);
	}

	@Override
	public void registerMediaHandler(MediaHandler mediaHandler) {
		defaultImpl.registerMediaHandler(mediaHandler);
	}

	@Override
	public void removeMediaHandler(String id) {
		defaultImpl.removeMediaHandler(id);
	}

	/**
	 * All six arguments go through unchanged, including a possibly null Integer timeSlice and a
	 * possibly null codec string.
	 */
	@Override
	public void notifyMediaStartRecording(String id,MediaHandler mediaRecorder,boolean startVideo,boolean recordAudio, String mediaCodec, Integer timeSlice) {
		defaultImpl.notifyMediaStartRecording(id,mediaRecorder,startVideo,recordAudio, mediaCodec, timeSlice);
	}

	@Override
	public void notifyMediaStopRecording(String id) {
		defaultImpl.notifyMediaStopRecording(id);
	}

	@Override
	public void notifyThreadDumpCreated(String html) {
		defaultImpl.notifyThreadDumpCreated(html);
	}

	@Override
	public void notifyRecordingUpdate() {
		defaultImpl.notifyRecordingUpdate();
	}

	@Override
	public void notifySessionTimeoutWarning() {
		defaultImpl.notifySessionTimeoutWarning();
	}

	@Override
	public void notifySessionTimedOut(boolean shutdown) {
		defaultImpl.notifySessionTimedOut(shutdown);		
	}
	
    @Override
    public void notifySessionLocked(boolean validationFailed) {
        defaultImpl.notifySessionLocked(validationFailed);
    }

    @Override
    public void notifySessionUnlocked() {
        defaultImpl.notifySessionUnlocked();
    }

	@Override
	public void notifyNewSessionStats(int numberSeconds) {
		defaultImpl.notifyNewSessionStats(numberSeconds);
	}
	
	@Override
	public void notifySessionDataChanged() {
		defaultImpl.notifySessionDataChanged();
	}

	@Override
	public void notifyRequestUndock(WebWindowPeer winPeer, boolean undock) {
		defaultImpl.notifyRequestUndock(winPeer, undock);
	}

	/**
	 * Per-window chooser registration and the global provider are forwarded as separate calls. How
	 * findRegisteredFileChooser chooses between them is up to the delegate.
	 */
	@Override
	public void registerFileChooserWindows(JFileChooser fileChooser, Window parent) {
		defaultImpl.registerFileChooserWindows(fileChooser, parent);
	}

	@Override
	public void registerFileChooserProvider(LordelioFileChooserProvider fileChooserProvider, Window parent) {
		defaultImpl.registerFileChooserProvider(fileChooserProvider, parent);
	}

	@Override
	public void registerGlobalFileChooserProvider(LordelioFileChooserProvider fileChooserProvider) {
		defaultImpl.registerGlobalFileChooserProvider(fileChooserProvider);
	}

	@Override
	public void unregisterGlobalFileChooserProvider() {
		defaultImpl.unregisterGlobalFileChooserProvider();
	}

	@Override
	public LordelioFileChooserProvider getRegisteredGlobalFileChooserProvider() {
		return defaultImpl.getRegisteredGlobalFileChooserProvider();
	}

	@Override
	public LordelioFileChooserProvider findRegisteredFileChooser(Window w) {
		return defaultImpl.findRegisteredFileChooser(w);
	}

	@Override
	public void notifyInstanceConfig() {
		defaultImpl.notifyInstanceConfig();
	}
	
	@Override
	public void registerDropComponent(JComponent component){
		defaultImpl.registerDropComponent(component);
	}
	
	@Override
	public void unregisterDropComponent(JComponent component) {
		defaultImpl.unregisterDropComponent(component);
	}

	@Override
	public Map<Window, List<JComponent>> getRegisteredDropComponents() {
		return defaultImpl.getRegisteredDropComponents();
	}	

	@Override
	public JComponent findRegisteredDropComponent(String compId) {
		return defaultImpl.findRegisteredDropComponent(compId);
	}

	/**
	 * The boxed Integer is returned without unboxing, so a null from the delegate reaches the
	 * caller as null.
	 */
	@Override
	public Integer getLatencyAverage() {
		return defaultImpl.getLatencyAverage();
	}

    @Override
    public void notifyWebUIRepainted(String tabId, Component component, WebUIState webUIComponentState) {
        defaultImpl.notifyWebUIRepainted(tabId, component, webUIComponentState);	
    }

	/**
	 * The Runnable is handed over without being run here, so when and on which thread it runs is
	 * decided by the delegate.
	 */
	@Override
	public void executeWhenTabIsReady(String tabId, Runnable action) {
		defaultImpl.executeWhenTabIsReady(tabId, action);
	}

	@Override
	public void scheduleNextRender() {
		defaultImpl.scheduleNextRender();
	}

	/**
	 * Only forwards. The adapter keeps its reference afterwards, so later calls still reach the
	 * disposed delegate unless setDefaultImpl installs another.
	 */
	@Override
	public void dispose() {
		defaultImpl.dispose();
	}

	/**
	 * A plain assignment with no null check: passing null makes every later call throw
	 * NullPointerException. Calling it again replaces the delegate for all following calls.
	 */
	@Override
	public void setDefaultImpl(PaintDispatcher defaultImpl) {
		this.defaultImpl=defaultImpl;
	}


}
