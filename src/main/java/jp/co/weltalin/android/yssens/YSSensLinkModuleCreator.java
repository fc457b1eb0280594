/*
 * Builds one link module map whose links list grows with each addLinks call. get returns the live
 * map, not a copy.
 */
package jp.co.weltalin.android.yssens;

import java.util.ArrayList;

/**
 * リンクモジュール {"sec":セクション, "links":[{"slk":リンク, "_p":位置}...]} を組み立てます。
 */
public class YSSensLinkModuleCreator {
	private final YSSensMap module = new YSSensMap();
	private final ArrayList<YSSensMap> links = new ArrayList<YSSensMap>();

	public YSSensLinkModuleCreator(String section) {
		module.put(YSmartSensor.KEY_SEC, section);
		// The list is stored by reference, so links added later also appear in a module that was
		// already returned.
		module.put(YSmartSensor.KEY_LINKS, links);
	}

	public void addLinks(String slk) {
		YSSensMap link = new YSSensMap();
		link.put(YSmartSensor.KEY_SLK, slk);
		// Positions are 1-based: the third link added gets "3".
		link.put(YSmartSensor.KEY_SECTION_LINK_PARAM, Integer.toString(links.size() + 1));
		links.add(link);
	}

	public YSSensMap get() {
		return module;
	}
}
