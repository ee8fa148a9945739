/*
 * Serves per-uid app icons from a size-bounded LruCache, mapping special uids and tethering uids
 * to fixed icons. A process-wide registry holds weak references to every live cache, so a miss can
 * borrow an icon another cache has already loaded before asking the PackageManager. The registry
 * also holds the default and tethering drawables weakly, so caches share one instance while any of
 * them keeps it. Construct a cache, call getIcon, and call release when done so the registry drops
 * it.
 */
package com.opera.max.web;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.LruCache;

import com.opera.max.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppIconCache {
	private PackageManager packageManager;
	private Drawable defaultAppIcon;
	private Drawable tetheringIcon;
	private LruCache<Integer, Drawable> iconCache;

	/**
	 * Lazily created singleton; its list of caches and its weak icon references are shared by all
	 * AppIconCache instances.
	 */
	private static class IconCacheRegistry {
		private static IconCacheRegistry instance;
		
		public static IconCacheRegistry getInstance() {
			if (instance == null) {
				instance = new IconCacheRegistry();
			}
			return instance;
		}
		
		private WeakReference<Drawable> defaultIconRef;
		private WeakReference<Drawable> tetheringIconRef;
		
		/**
		 * Reloads the icon only after every strong holder has dropped the drawable and it has been
		 * collected.
		 */
		public Drawable getDefaultIcon(Context context) {
			Drawable defaultIcon = defaultIconRef != null ? defaultIconRef.get() : null;
			if (defaultIcon == null) {
				defaultIcon = loadDefaultIcon(context);
				defaultIconRef = new WeakReference<Drawable>(defaultIcon);
			}
			return defaultIcon;
		}
	
		public Drawable getTetheringIcon(Context context) {
			Drawable tetheringIcon = tetheringIconRef != null ? tetheringIconRef.get() : null;
			if (tetheringIcon == null) {
				tetheringIcon = context.getApplicationContext().getResources().getDrawable(R.drawable.v2_icon_tethering);
				tetheringIconRef = new WeakReference<Drawable>(tetheringIcon);
			}
			return tetheringIcon;
		}

		private final List<WeakReference<AppIconCache>> caches = new ArrayList<WeakReference<AppIconCache>>();
		
		public void register(AppIconCache cache) {
			pruneCaches(null);
			caches.add(new WeakReference<AppIconCache>(cache));
		}
		
		public void unregister(AppIconCache cache) {
			pruneCaches(cache);
		}
		
		/**
		 * Skips the cache that is asking, because its own lookup already missed, and returns the
		 * first hit in registration order, or null if none.
		 */
		public Drawable findCachedIcon(int uid, AppIconCache exclude) {
			pruneCaches(null);
			for (WeakReference<AppIconCache> ref : caches) {
				AppIconCache cache = ref.get();
				assert cache != null;
				if (cache == null || cache == exclude) {
					continue;
				}
				
				assert cache.iconCache != null;
				if (cache.iconCache == null) {
					continue;
				}
				
				Drawable icon = cache.iconCache.get(uid);
				if (icon != null) {
					return icon;
				}
			}
			return null;
		}

		/**
		 * Removes cleared references and the excluded cache. Decrementing i after a removal
		 * re-checks the slot the next element shifted into; with [A, dead, B], index 1 is visited
		 * again and finds B.
		 */
		private void pruneCaches(AppIconCache exclude) {
			for (int i = 0; i < caches.size(); ++i) {
				WeakReference<AppIconCache> ref = caches.get(i);
				AppIconCache cache = ref.get();
				if (cache == null || cache == exclude) {
					ref.clear();
					caches.remove(i);
					--i;
				}
			}
		}
	}

	public static Drawable loadDefaultIcon(Context c) {
		Drawable defaultIcon = c.getApplicationContext().getPackageManager().getDefaultActivityIcon();

		assert defaultIcon != null &&
			   defaultIcon.getIntrinsicWidth() == c.getResources().getDimension(android.R.dimen.app_icon_size) &&
			   defaultIcon.getIntrinsicWidth() == defaultIcon.getIntrinsicHeight();

		// Falls back to the bundled icon when the package manager returns none.
		if (defaultIcon == null) {
			defaultIcon = c.getApplicationContext().getResources().getDrawable(R.drawable.ic_default_app_icon);
		}
		
		return defaultIcon;
	}
	
	public AppIconCache(Context c, int cacheSize) {
		// Initialized here because getIcon later calls ApplicationManager.getInstance() without a
		// context.
		ApplicationManager.ensureInitialized(c);
		this.packageManager = c.getApplicationContext().getPackageManager();
		
		this.defaultAppIcon = IconCacheRegistry.getInstance().getDefaultIcon(c);
		this.tetheringIcon = IconCacheRegistry.getInstance().getTetheringIcon(c);

		this.iconCache = new LruCache<Integer, Drawable>(cacheSize);
        
        IconCacheRegistry.getInstance().register(this);
	}

	public Drawable getIcon(int uid) {
		Drawable icon;
		if (ApplicationManager.isSpecialUid(uid)) {
			icon = defaultAppIcon;
		} else {
			if (ApplicationManager.getInstance().isTetheringUid(uid)) {
				icon = tetheringIcon;
			} else {
				icon = iconCache.get(uid);
				if (icon == null) {
					// An icon borrowed from another cache is returned without being stored in this
					// one.
					icon =  IconCacheRegistry.getInstance().findCachedIcon(uid, this);
					
					if (icon == null) {
						ApplicationManager.AppInfo appInfo = ApplicationManager.getInstance().getAppInfo(uid);
						assert appInfo != null;
						if (appInfo != null && !appInfo.isVirtual()) {
							try {
								icon = packageManager.getApplicationIcon(appInfo.getPackageName());
							} catch (PackageManager.NameNotFoundException e) {
								e.printStackTrace();
							}
						}

						// Unknown, virtual or uninstalled apps get the default icon, which is
						// cached too so the lookup is not repeated.
						if (icon == null) {
							icon = defaultAppIcon;
						}
					
						iconCache.put(uid, icon);
					}
				}
			}
		}
		return icon;
	}
	
	public void ensureCapacity(int capacity) {
		if (capacity > iconCache.maxSize()) {
			// Grow by copying the current entries into a larger cache
			LruCache<Integer, Drawable> newCache = new LruCache<Integer, Drawable>(capacity + 4);
			Map<Integer, Drawable> snapshot = iconCache.snapshot();
			assert snapshot != null;
			if (snapshot != null) {
				for (Map.Entry<Integer, Drawable> e : snapshot.entrySet()) {
					newCache.put(e.getKey(), e.getValue());
				}
			}
			iconCache.evictAll();
			iconCache = newCache;
		}
	}
	
	public Drawable getDefaultAppIcon() {
		return defaultAppIcon;
	}

	/**
	 * Empties this cache but keeps it registered and usable.
	 */
	public void clear() {
		iconCache.evictAll();
	}
	
	/**
	 * Unregisters the cache and drops its references; getIcon, clear and ensureCapacity must not
	 * be called afterward, because iconCache is then null.
	 */
	public void release() {
		IconCacheRegistry.getInstance().unregister(this);
		iconCache.evictAll();
		iconCache = null;
		defaultAppIcon = null;
		packageManager = null;
	}
}
