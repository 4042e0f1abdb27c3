/*
 * Tracks per-component UI state for components shown in web windows and turns component states in
 * outgoing frames into diffs. stateMap holds the newest state per component and type; oldStateMap
 * holds the baseline states last merged into a frame. stateLock guards both. updateComponentState
 * and replaceState write render properties, and getWebComponents groups visible migrated
 * components by window id. mergeStates walks a frame, replaces each non-full state with a diff
 * against the baseline, then moves the merged states into the baseline. Separate weak maps keyed
 * by identity hash record which components are migrated or internal.
 */
package org.lordelio.toolkit.car;

import java.awt.Component;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.SwingUtilities;

import org.lordelio.component.HtmlPanelImpl;
import org.lordelio.model.appframe.out.AppFrameMsgOut;
import org.lordelio.model.appframe.out.WebComponentMsgOut;
import org.lordelio.model.appframe.out.WebComponentRenderStateMsgOut;
import org.lordelio.model.appframe.out.WebComponentStateChangeMsgOut;
import org.lordelio.model.appframe.out.WebComponentType;
import org.lordelio.model.appframe.out.WindowMsgOut;
import org.lordelio.toolkit.WebToolkit;
import org.lordelio.toolkit.WebWindowPeer;
import org.lordelio.toolkit.api.car.WebUIState;

public class WebUIManager {

	private static final String PROP_ELEMENT = "__element";
	public static final String PROP_WEB_COMPONENT = "__webComponent";
	public static final String PROP_HTML_WEB_COMPONENT = "__htmlWC";

	/**
	 * Created lazily on the first getInstance call.
	 */
	private static WebUIManager instance;

	/**
	 * Keyed by System.identityHashCode and holding weak references, so an entry does not keep its
	 * component alive; lookups treat a cleared reference as absent.
	 */
	private Map<Integer, WeakReference<Component>> migratedComponentsMap = Collections.synchronizedMap(new HashMap<Integer, WeakReference<Component>>());
	private Map<Integer, WeakReference<Component>> internalComponentsMap = Collections.synchronizedMap(new HashMap<Integer, WeakReference<Component>>());
	/**
	 * Weak keys let entries vanish once a component is otherwise unreachable.
	 */
	private Map<Component, ComponentStateMap> stateMap = Collections.synchronizedMap(new WeakHashMap<Component, ComponentStateMap>());
	private Map<Component, ComponentStateMap> oldStateMap = Collections.synchronizedMap(new WeakHashMap<Component, ComponentStateMap>());

	/**
	 * Held for every compound read-modify-write over stateMap and oldStateMap, since those span
	 * several calls on the synchronized maps.
	 */
	private Object stateLock = new Object();

	public static WebUIManager getInstance() {
		if (instance == null) {
			instance = new WebUIManager();
		}
		return instance;
	}

	/**
	 * Drops only the baselines, so the next mergeStates compares every state against null.
	 */
	public void clear() {
		synchronized (stateLock) {
			oldStateMap.clear();
		}
	}

	public void reset() {
		synchronized (stateLock) {
			stateMap.clear();
			oldStateMap.clear();
		}
	}

	public void replaceState(Component c, String propName, String propValue) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(propName, propValue);
		replaceState(c, map);
	}

	/**
	 * Writes props into the baseline's internalWeb render state, creating the container, message,
	 * render state and props map as needed. Current state is patched only when it already has
	 * render props. Components with no window peer are ignored.
	 */
	public void replaceState(Component c, Map<String, String> props) {
		synchronized (stateLock) {
			if (c == null || props == null) {
				return;
			}
			WebWindowPeer peer = (WebWindowPeer) WebToolkit.targetToPeer(SwingUtilities.getWindowAncestor(c));
			if (peer == null) {
				return;
			}
			String winId = peer.getGuid();
			// The container's winId is set only when it is created; the message's winId below is
			// refreshed on every call.
			if (oldStateMap.get(c) == null) {
				oldStateMap.put(c, new ComponentStateMap(winId));
			}
			WebComponentStateChangeMsgOut oldStateMsg = oldStateMap.get(c).getMap().get(WebComponentType.internalWeb);
			if (oldStateMsg == null) {
				oldStateMsg = new WebComponentStateChangeMsgOut(c);
				oldStateMap.get(c).getMap().put(WebComponentType.internalWeb, oldStateMsg);
			}

			if (oldStateMsg.getRenderState() == null) {
				oldStateMsg.setRenderState(new WebComponentRenderStateMsgOut());
			}
			if (oldStateMsg.getRenderState().getProps() == null) {
				oldStateMsg.getRenderState().setProps(new HashMap<String, String>());
			}
			oldStateMsg.getRenderState().getProps().putAll(props);

			oldStateMsg.setWinId(winId);
			oldStateMsg.setComponentType(WebComponentType.internalWeb);

			// The current state is only patched here, never created; a component not yet updated
			// has nothing to change.
			if (stateMap.get(c) == null) {
				return;
			}
			WebComponentStateChangeMsgOut stateMsg = stateMap.get(c).getMap().get(WebComponentType.internalWeb);
			if (stateMsg == null) {
				return;
			}
			if (stateMsg.getRenderState() == null) {
				return;
			}
			if (stateMsg.getRenderState().getProps() == null) {
				return;
			}
			stateMsg.getRenderState().getProps().putAll(props);
		}
	}

	/**
	 * Replaces the whole internalWeb render state with one built from newState, under the winId
	 * passed in rather than the peer's id. A component with no window peer is dropped from
	 * stateMap, while its baseline is kept.
	 */
	public void updateComponentState(String winId, Component c, WebUIState newState) {
		synchronized (stateLock) {
			WebWindowPeer peer = (WebWindowPeer) WebToolkit.targetToPeer(SwingUtilities.getWindowAncestor(c));
			if (peer == null) {
				stateMap.remove(c);
				return;
			}
			if (stateMap.get(c) == null) {
				stateMap.put(c, new ComponentStateMap(winId));
			}
			WebComponentStateChangeMsgOut stateMsg = stateMap.get(c).getMap().get(WebComponentType.internalWeb);

			if (stateMsg == null) {
				stateMsg = new WebComponentStateChangeMsgOut(c);
				stateMap.get(c).getMap().put(WebComponentType.internalWeb, stateMsg);
			}
			stateMsg.setRenderState(createRenderState(c, newState));
			stateMsg.setWinId(winId);
			stateMsg.setComponentType(WebComponentType.internalWeb);
		}
	}

	/**
	 * Returns components keyed by the winId of their internalWeb message. Components that are not
	 * rendering are skipped but kept. Rendering components that are not migrated are removed from
	 * both maps, after the loop so the iteration is not disturbed.
	 */
	public Map<String, Set<Component>> getWebComponents() {
		synchronized (stateLock) {
			Set<Component> removeComponents = new HashSet<Component>();
			Map<String, Set<Component>> map = new HashMap<String, Set<Component>>();
			for (Entry<Component, ComponentStateMap> e : stateMap.entrySet()) {
				Component c = e.getKey();
				ComponentStateMap csm = e.getValue();
				if (csm == null) {
					continue;
				}
				Map<WebComponentType, WebComponentStateChangeMsgOut> states = csm.getMap();
				if (!isComponentRendering(c)) {
					continue;
				}
				if (!isComponentMigrated(c)) {
					removeComponents.add(c);
					continue;
				}
				if (states == null || states.isEmpty()) {
					continue;
				}
				if (states.get(WebComponentType.internalWeb) == null) {
					continue;
				}
				WebComponentStateChangeMsgOut state = states.get(WebComponentType.internalWeb);
				String winId = state.getWinId();
				if (!map.containsKey(winId)) {
					map.put(winId, new HashSet<Component>());
				}
				map.get(winId).add(c);
			}
			if (!removeComponents.isEmpty()) {
				stateMap.keySet().removeAll(removeComponents);
				oldStateMap.keySet().removeAll(removeComponents);
			}
			return map;
		}
	}

	public boolean isComponentRendering(Component c) {
		// A zero width or height, no parent, or not showing each count as not rendering.
		return c != null && c.isShowing() && c.getParent() != null && c.getWidth() != 0 && c.getHeight() != 0;
	}

	public void mergeStates(AppFrameMsgOut frame) {
		if (frame == null || frame.getWindows() == null) {
			return;
		}
		synchronized (stateLock) {
			Map<Component, Set<WebComponentType>> mergedComponents = new HashMap<Component, Set<WebComponentType>>();
			Set<String> processedWindows = new HashSet<>();
			for (WindowMsgOut winMsg : frame.getWindows()) {
				// Every window in the frame is recorded, even one without components, so its
				// baselines are pruned by the last loop.
				processedWindows.add(winMsg.getId());
				if (winMsg.getWebComponents() == null) {
					continue;
				}
				mergeStatesInternal(winMsg.getWebComponents(), mergedComponents);
			}

			//states for components on updated windows are merged, so save the sent states to the old map
			for (Entry<Component, Set<WebComponentType>> e : mergedComponents.entrySet()) {
				Component c = e.getKey();
				Set<WebComponentType> typeSet = e.getValue();
				if (typeSet == null || typeSet.isEmpty()) {
					continue;
				}
				if (stateMap.get(c) == null) {
					continue;
				}
				// Each merged message moves from stateMap into the baseline. For internalWeb a
				// placeholder with a copied render state stays behind, so the next mergeState can
				// carry that render state forward; other types are left absent.
				for (WebComponentType type : typeSet) {
					WebComponentStateChangeMsgOut msg = stateMap.get(c).getMap().remove(type);
					if (!oldStateMap.containsKey(c)) {
						// A new baseline container takes its winId from the moved message.
						oldStateMap.put(c, new ComponentStateMap(msg.getWinId()));
					}
					oldStateMap.get(c).getMap().put(type, msg);
					if (type == WebComponentType.internalWeb) {
						//keep only placeholder msg with render state 
						WebComponentStateChangeMsgOut placeholderMsg = new WebComponentStateChangeMsgOut(c);
						placeholderMsg.setWinId(msg.getWinId());
						placeholderMsg.setComponentType(type);
						placeholderMsg.setRenderState(copyRenderState(msg.getRenderState()));
						stateMap.get(c).getMap().put(type, placeholderMsg);
					}
				}
			}

			//on processed windows keep in the old state map only merged components and their merged types;
			//on other windows drop components that are no longer rendering
			for (Iterator<Entry<Component, ComponentStateMap>> iterator = oldStateMap.entrySet().iterator(); iterator.hasNext();) {
				Entry<Component, ComponentStateMap> e = iterator.next();
				Component c = e.getKey();
				ComponentStateMap csm = e.getValue();
				if (csm == null) {
					continue;
				}

				if (!processedWindows.contains(csm.getWinId())) {
					if (!isComponentRendering(c)) {
						iterator.remove();
					}
					continue;
				}

				if (!mergedComponents.containsKey(c)) {
					iterator.remove();
					continue;
				}
				csm.getMap().keySet().retainAll(mergedComponents.get(c));
			}
		}
	}

	public boolean isComponentMigrated(Component c) {
		if (c == null) {
			return false;
		}
		synchronized (migratedComponentsMap) {
			// Looked up by identity hash, so an equal but distinct component does not match.
			WeakReference<Component> ref = migratedComponentsMap.get(System.identityHashCode(c));
			return ref != null && ref.get() != null;
		}
	}

	/**
	 * Returns null when the id was never registered or its component has been collected.
	 */
	public Component getMigratedComponentById(int id) {
		synchronized (migratedComponentsMap) {
			WeakReference<Component> ref = migratedComponentsMap.get(id);
			if (ref != null) {
				return ref.get();
			}
			return null;
		}
	}

	public void setComponentMigrated(Component c, boolean migrated) {
		synchronized (migratedComponentsMap) {
			if (!migrated) {
				migratedComponentsMap.remove(System.identityHashCode(c));
			} else {
				migratedComponentsMap.put(System.identityHashCode(c), new WeakReference<Component>(c));
			}
		}
	}

	public Component getInternalComponentById(int id) {
		synchronized (internalComponentsMap) {
			WeakReference<Component> ref = internalComponentsMap.get(id);
			if (ref != null) {
				return ref.get();
			}
			return null;
		}
	}

	public void setComponentInternal(Component c) {
		synchronized (internalComponentsMap) {
			internalComponentsMap.put(System.identityHashCode(c), new WeakReference<Component>(c));
		}
	}

	/**
	 * Depth-first: child components are merged before their parent. Full states are left as sent
	 * and are not recorded as merged, so their baselines are not updated.
	 */
	private void mergeStatesInternal(List<WebComponentMsgOut> webComponents, Map<Component, Set<WebComponentType>> mergedComponents) {
		if (webComponents == null || webComponents.isEmpty()) {
			return;
		}
		for (WebComponentMsgOut wc : webComponents) {
			mergeStatesInternal(wc.getWebComponents(), mergedComponents);
			if (!wc.isFullState()) {
				wc.setState(mergeState(wc.getState(), mergedComponents));
			}
		}
	}

	/**
	 * Records the component and type as merged and makes sure stateMap has a container. If a
	 * current message of that type exists, its render state copy and winId replace those on the
	 * incoming message, which then becomes the current one. Returns the diff against the baseline;
	 * render state is diffed only for internalWeb.
	 */
	private WebComponentStateChangeMsgOut mergeState(WebComponentStateChangeMsgOut newState, Map<Component, Set<WebComponentType>> mergedComponents) {
		Component c = newState.getComponent();
		WebComponentType cType = newState.getComponentType();
		if (!mergedComponents.containsKey(c)) {
			mergedComponents.put(c, new HashSet<WebComponentType>());
		}
		mergedComponents.get(c).add(cType);

		boolean resolveRenderState = cType == WebComponentType.internalWeb;

		if (!stateMap.containsKey(c)) {
			stateMap.put(c, new ComponentStateMap(newState.getWinId()));
		}

		Map<WebComponentType, WebComponentStateChangeMsgOut> map = stateMap.get(c).getMap();
		if (map.get(cType) != null) {
			WebComponentStateChangeMsgOut mapState = map.get(cType);
			newState.setRenderState(copyRenderState(mapState.getRenderState()));
			newState.setWinId(mapState.getWinId());
		}
		map.put(cType, newState);

		WebComponentStateChangeMsgOut oldState = null;
		if (oldStateMap.get(c) != null) {
			oldState = oldStateMap.get(c).getMap().get(cType);
		}
		return compareAndMergeStates(oldState, newState, resolveRenderState);
	}

	/**
	 * The diff always carries ddContent. When the new state lacks a render state but the baseline
	 * has one, the new state gets a copy so the stored current state stays complete, and no render
	 * diff is sent. A tree diff is added for any type with a tree state; with no baseline, getDiff
	 * receives null.
	 */
	private WebComponentStateChangeMsgOut compareAndMergeStates(WebComponentStateChangeMsgOut oldState, WebComponentStateChangeMsgOut newState, boolean resolveRenderState) {
		WebComponentStateChangeMsgOut diffState = new WebComponentStateChangeMsgOut();
		diffState.setDdContent(newState.getDdContent());

		if (newState.getRenderState() == null && oldState != null && oldState.getRenderState() != null) {
			//can merge diff render state - make full render state
			newState.setRenderState(copyRenderState(oldState.getRenderState()));
			//disable merging
			resolveRenderState = false;
		}

		if (resolveRenderState && newState.getRenderState() != null) {
			diffState.setRenderState(newState.getRenderState().getDiff(oldState == null ? null : oldState.getRenderState()));
		}
		if (newState.getTreeState() != null) {
			diffState.setTreeState(newState.getTreeState().getDiff(oldState == null ? null : oldState.getTreeState()));
		}
		return diffState;
	}

	/**
	 * Copies the state's props first, then adds the element, web component and HTML panel
	 * component under reserved keys, which override props of the same name. Null values are not
	 * added.
	 */
	private static WebComponentRenderStateMsgOut createRenderState(Component c, WebUIState newState) {
		WebComponentRenderStateMsgOut result = new WebComponentRenderStateMsgOut();
		result.setProps(new HashMap<String, String>());
		result.getProps().putAll(newState.getProps());
		if (newState.getElement() != null) {
			result.getProps().put(PROP_ELEMENT, newState.getElement());
		}
		if (newState.getWebComponent() != null) {
			result.getProps().put(PROP_WEB_COMPONENT, newState.getWebComponent());
		}
		if (c instanceof HtmlPanelImpl) {
			String htmlWC = ((HtmlPanelImpl) c).getWebComponent();
			if (htmlWC != null) {
				result.getProps().put(PROP_HTML_WEB_COMPONENT, htmlWC);
			}
		}
		return result;
	}

	/**
	 * Builds a new props map, so later putAll on the copy leaves the source untouched. A null
	 * props map becomes an empty one, while a null state stays null.
	 */
	private static WebComponentRenderStateMsgOut copyRenderState(WebComponentRenderStateMsgOut state) {
		if (state == null) {
			return null;
		}
		WebComponentRenderStateMsgOut result = new WebComponentRenderStateMsgOut();
		result.setProps(new HashMap<String, String>());
		if (state.getProps() != null) {
			result.getProps().putAll(state.getProps());
		}
		return result;
	}
}
