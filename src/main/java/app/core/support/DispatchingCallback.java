/*
 * Bundles many unrelated callbacks in one class: each method casts the shared source and payload
 * objects to the types that callback needs, and kind picks the branch in run and accept. An
 * instance works only for the callbacks its constructor arguments fit, since a mismatched cast
 * throws ClassCastException. The callbacks score decoders, rewrite peer configs, start or retry a
 * hotspot proxy, parse a catalog detail page into episodes, route subtitle samples and listener
 * events, apply a track choice, build HTTP sources and gather items from JSON collection pages.
 * The three fields are final, so an instance keeps no state of its own.
 */
package app.core.support;

import app.compat.a1_2;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pInfo;

import app.ui.ApiException;
import app.ui.CatalogFetchTask;
import app.ui.CatalogStore;
import app.ui.PlayerController;
import app.ui.HighlightSpec;
import app.ui.HotspotSession;
import app.ui.HttpMediaSource;
import app.ui.Ipv4Config;
import app.ui.JsonCallback;
import app.ui.ListItem;
import app.ui.OnSelectListener;
import app.ui.Parser;
import app.ui.PeerConfig;
import app.ui.ThrowingRunnable;
import app.ui.Transformer;
import app.ui.WireGuardPeers;

import i0.SeriesPageReader;
import i0.k0_2;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;

import r.b1_2;
import r.u0;

public final class DispatchingCallback implements u.g0_2, a0_2, r0.r_2, u.g_2, Parser, JsonCallback, w.g_2,
        f2.j, OnSelectListener, Transformer, ThrowingRunnable, u.n_2, u.m_2 {
	/** Selects which of the callbacks this instance runs. */
	public final int kind;
	/**
	 * Untyped context object; each callback casts it to a different type, so its meaning depends
	 * on which callback is invoked.
	 */
	public final Object source;
	public final Object payload;

	/**
	 * kind only matters to run and accept; other callbacks ignore it.
	 */
	public DispatchingCallback(Object source, Object payload, int kind) {
		this.kind = kind;
		this.source = source;
		this.payload = payload;
	}

	@Override
        public PeerConfig transform(PeerConfig config) {
                // source must be the map of active keys and payload the caller's own public key,
                // both handed to WireGuardPeers.isItemMapped.
                HashMap<String, long[]> activeMap = (HashMap<String, long[]>) source;
                String myPubkey = (String) payload;
                // When throttled, a copy is returned with only endpoint replaced by myPubkey;
                // otherwise the same instance is returned unchanged.
                if (WireGuardPeers.isItemMapped(config, activeMap, myPubkey)) {
                        return new PeerConfig(config.n, config.name, config.privateKey, config.publicKey,
                                        config.token, myPubkey, config.created);
                }
                return config;
        }

        @Override
        public int f(Object decoderInfo) {
                Context cxt = (Context)source;
                r.s_2 inputFormat = (r.s_2)payload;
                r_2 decoderInfo_ = (r_2)decoderInfo;
                String codec = decoderInfo_.b;
                if (!codec.equals(inputFormat.p) && !codec.equals(b0_2.c(inputFormat))) {
                        return 0;
                }
                if (decoderInfo_.c(cxt, inputFormat, false) && decoderInfo_.d(inputFormat)) {
                        return 1;
                }
                return 0;
        }

        @Override
	public void run() throws SocketException {
		InetAddress groupOwnerAddress;
		switch (kind) {
                case 0:
                        v_2 owner = (v_2)source;
                        a1_2 request = (a1_2)payload;
                        // kind 0 stores the result of owner.y for this request into owner.I.
                        owner.I.set(owner.y(request, owner.C, 0));
			return;
		case 11:
			// Advance to the next port unless the limit is reached.
			HotspotSession sm = (HotspotSession) source;
			String expectedUrl = (String) payload;
			int port;
			synchronized (sm.stateLock) {
				// A callback whose URL no longer equals the saved one does nothing, and the port
				// check runs under the same lock as this comparison.
				if (!expectedUrl.equals(sm.stateSavedUrl)) return;
				port = sm.proxyPort;
				// With the limit at 51829, port 51828 advances to 51829, while 51829 itself marks
				// the share failed instead of advancing.
				if (port >= 51829) {
					sm.lastProxyFailed = true;
					sm.shareState = "failed";
					return;
				}
			}
			sm.proxyPort = port + 1;
			sm.publishState();
			return;
		default:
			HotspotSession sharer = (HotspotSession) source;
			WifiP2pInfo groupInfo = (WifiP2pInfo) payload;
			// Starts the proxy only when a group has formed and this device owns it; any other
			// state, including null info, is treated as failure.
			if (groupInfo != null && groupInfo.groupFormed && groupInfo.isGroupOwner) {
				groupOwnerAddress = groupInfo.groupOwnerAddress;
				Inet4Address ownerAddress = null;
				// A non-IPv4 owner address leaves ownerAddress null, which is still passed to
				// findInterface with the hotspot interface name.
				if (groupOwnerAddress instanceof Inet4Address) {
					ownerAddress = (Inet4Address) groupOwnerAddress;
				}
				Ipv4Config ipConfig = HotspotSession.findInterface(ownerAddress, sharer.hotspotInterfaceName);
				// When no interface config is found, nothing is started and no failure is
				// reported.
				if (ipConfig != null) {
					sharer.startProxy("geny", ipConfig);
				}
				return;
			}
			// The failure reason is "hotspot_stopped" while Wi-Fi is still on and "wifi_off"
			// otherwise.
			String reason = HotspotSession.isWifiEnabled(sharer.context) ? "hotspot_stopped" : "wifi_off";
			sharer.fail(reason);
			return;
		}
	}

	@Override
	public Object parse(CatalogFetchTask task) throws java.io.IOException, ApiException {
		CatalogStore store = (CatalogStore)source;
		HighlightSpec spec = (HighlightSpec)payload;
		String url = spec.url;
		String html = store.fetchHtml(url, task);
		HighlightSpec result = CatalogStore.copyOf(spec);
		result.episodes = new ArrayList<ListItem>();

		// TreeMap keys the episodes by number, so the final list comes out in ascending episode
		// order.
		TreeMap<Integer, ListItem> epMap = new TreeMap<Integer, ListItem>();
		boolean collectEpisodes = CatalogStore.isDetailUrl(result.url);
		// For url "u", the link "u/folge-12" yields episode number 12.
		String prefix = result.url + "/folge-";
		if (collectEpisodes) {
			Matcher matcher = CatalogStore.LINK_PATTERN.matcher(html);
			// Link scanning stops once 2000 distinct episode numbers are held.
			while (matcher.find() && epMap.size() < 2000) {
				String href = CatalogStore.absoluteUrl(CatalogStore.attr(matcher.group(1), "href"));
				if (!href.startsWith(prefix)) continue;
				String numberText = href.substring(prefix.length());
				if (!CatalogStore.NUMBER_PATTERN.matcher(numberText).matches()) continue;
				int number = 0;
				// A failed parse leaves number at 0, which the range check below then rejects.
				try { number = Integer.parseInt(numberText.trim()); } catch (Exception e) {}
				if (number < 1 || number > 10000) continue;
				// A repeated episode number reuses its entry, so the later link overwrites its
				// href and title.
				ListItem episode = epMap.get(number);
				if (episode == null) {
					episode = new ListItem();
					epMap.put(number, episode);
				}
				episode.sortOrder = number;
				episode.subtitle = href;
				String title = CatalogStore.attr(matcher.group(1), "aria-label");
				// The title falls back from aria-label to the link text, and then to a generic
				// label with the number.
				if (title.isEmpty()) title = CatalogStore.textOf(matcher.group(2));
				if (title.isEmpty()) title = "\u00c9pisode " + number;
				episode.title = title;
			}
		}

		// Without episode collection the series key is empty.
		String seriesKey = collectEpisodes ? CatalogStore.seriesKey(result.url) : "";
		// A one-element array, so SeriesPageReader can write the series name back.
		String[] seriesName = {""};
		ArrayList blocks = CatalogStore.flightBlocks(html, true);
		int index = 0, count = blocks.size();
		for (; index < count; ++index) {
			// Each block gets a fresh reader, but all of them share result, seriesName and epMap,
			// so later blocks see what earlier ones wrote.
			CatalogStore.walkJson(blocks.get(index), new SeriesPageReader(result, seriesKey, seriesName, epMap, collectEpisodes), 0);
		}

		// 填充缺失的索引：episodeOffset + 集数 - 1
		if (!result.sourceId.isEmpty() && result.episodeOffset >= 0) {
			for (ListItem entry : epMap.values()) {
				// Only entries still negative after the block pass are filled; with episodeOffset 5,
				// episode 3 gets 7.
				if (entry.selectedIndex < 0) {
					entry.selectedIndex = result.episodeOffset + entry.sortOrder - 1;
				}
			}
		}

		result.episodes.addAll(epMap.values());
		// episodeCount keeps its earlier value when no episodes were found.
		result.episodeCount = result.episodes.isEmpty() ? result.episodeCount : result.episodes.size();
		CatalogStore.finishDetail(result);
		return result;
	}

	@Override
	public void accept(Object obj) {
		switch (kind) {
		case 3:
			b0.e_2 info = (b0.e_2) source;
			i0.z_2 value = (i0.z_2) payload;
			((k0_2) obj).z(info.a, info.b, value);
			return;
		default:
			o1.h_2 extractor = (o1.h_2) source;
			AtomicLong presentationTimeUs = (AtomicLong) payload;
			o1.a_2 input = (o1.a_2) obj;
			o1.g_2 rubySample = new o1.g_2(input.b, c0.l_2.w(input.a, input.c));
			extractor.c.add(rubySample);
			long inputPresentationTimeUs = input.d;
			// -9223372036854775807L marks an unset time. The shared time keeps the largest time
			// seen: current 5000 and input 3000 keep 5000, while an unset current takes 3000.
			if (inputPresentationTimeUs != -9223372036854775807L) {
				long timeUs = presentationTimeUs.get();
				presentationTimeUs.set(
						timeUs == -9223372036854775807L ? inputPresentationTimeUs : Math.max(timeUs,
								inputPresentationTimeUs));
			}
			// The sample is passed to extractor.g only when extractor.l is unset or the input time
			// is at or after it; it is added to extractor.c either way.
			if (extractor.l == -9223372036854775807L || inputPresentationTimeUs >= extractor.l) {
				extractor.g(rubySample);
			}
			return;
		}
	}

	@Override
	public void c(Object obj, r.q_2 flags) {
		z.f_2 collector = (z.f_2) source;
		u0 player = (u0) payload;
		a1_2 events = new a1_2(flags, collector.e);
		((z.b_2) obj).h(player, events);
	}

	@Override
        public extractor.Extractor[] e() {
                i0.q_2 owner = (i0.q_2) source;
                r.s_2 codecFormat = (r.s_2) payload;
		return new extractor.Extractor[] { owner.c.i(codecFormat) ? new o1.h_2(owner.c.c(codecFormat)) : new media.image.ImageCodecExtractor(codecFormat) };
	}

	@Override
	public void d(Object obj) {
		z.a_2 packet = (z.a_2) source;
		i0.z_2 h = (i0.z_2) payload;
		((z.b_2) obj).f(packet, h);
	}

	@Override
	public void onSelect(int position) {
		PlayerController epc = (PlayerController) source;
		ArrayList<b1_2> trackGroups = (ArrayList<b1_2>) payload;
		y.w_2 p = epc.player;
		if (p == null) {
			return;
		}
		l0.k_2 trackSelectionParameters = (l0.k_2) p.H();
		l0.j removeOverride = new l0.j(trackSelectionParameters);
		removeOverride.b(2);
		// A position outside the list throws IndexOutOfBoundsException from ArrayList.get.
		if (trackGroups.get(position) != null) {
			removeOverride.i(trackGroups.get(position));
		}
		l0.k_2 trackSelectionParameters2 = removeOverride.a();
		epc.player.X(trackSelectionParameters2);
	}

	@Override
	public w.h_2 t() {
		Map<String, String> headers = (Map<String, String>) source;
		Set<String> unmeteredHosts = (Set<String>) payload;
		return new HttpMediaSource(headers, unmeteredHosts);
	}

	/** Kind 8: the pull-to-refresh listener runs the payload. */
	@Override
	public void onRefresh() {
		((Runnable) payload).run();
	}

	@Override
	public void onJson(JSONObject obj) {
		Map<String, String> headers = (LinkedHashMap) source;
		Set<JSONObject> allItems = (Set<JSONObject>) payload;
		if (!"CollectionPage".equals(obj.optString("@type"))) {
			return;
		}
		JSONObject mainEntity = obj.optJSONObject("mainEntity");
		JSONArray items = mainEntity == null ? null : mainEntity.optJSONArray("itemListElement");
		if (items == null) {
			return;
		}
		// numberOfItems defaults to the array length; with 40 items and 40 header entries nothing
		// is added.
		if (mainEntity.optInt("numberOfItems", items.length()) <= headers.size()) {
			return;
		}
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.optJSONObject(i);
			if (item != null) {
				// Null array entries are skipped.
				allItems.add(item);
			}
		}
	}
}
