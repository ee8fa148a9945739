/*
 * Holds per-app settings entries and the groups they join by group key. AppEntry converts to and
 * from a delimited string. Whenever an entry gains a group key, it asks a GroupFactory for the
 * AppGroup to join, and it replaces that link when the key changes. AppGroup indexes member
 * entries by uid and derives the group's name, flags and enabled state from them; its own string
 * form is just the group uid and key.
 */
package com.opera.max.web;

import android.util.SparseArray;

import com.opera.max.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class WebUsageData {
	public static class AppEntry {

		private final int uid;
		private final String packageName;
		private String customName;
		private boolean enabled;
		private boolean persistent;
		private int flags;
		/**
		 * Null when the entry is ungrouped; groupName is kept only alongside a non-null key.
		 */
		private String groupKey;
		private String groupName;

		private AppGroup group;
		
		/**
		 * Empty name and group values are written as empty fields, and parsing turns them back
		 * into null.
		 */
		public String serialize() {
			String groupKeyName = StringUtils.nullToEmpty(groupKey);
			String groupTypeName = StringUtils.nullToEmpty(groupName);

			String s = String.valueOf(uid) + packageName + StringUtils.nullToEmpty(customName) + String.valueOf(enabled) + String.valueOf(flags) + groupKeyName + groupTypeName + String.valueOf(persistent);
			
			// Pick the first character that does not occur in the data as the field delimiter
			char delimiterCandidate = 1;
			// The delimiter is the first character, counting up from code 1, that appears nowhere
			// in the concatenated fields.
			for (; delimiterCandidate <= 65535; delimiterCandidate++) {
				if (s.indexOf((char) delimiterCandidate) == -1) {
					break;
				}
			}
			String ds = String.valueOf(((char) delimiterCandidate));
			// Each field is preceded by the delimiter and one more closes the string; the leading
			// one tells the parser which delimiter to use.
			return ds + uid + ds + packageName + ds + StringUtils.nullToEmpty(customName) + ds + enabled + ds + flags + ds + groupKeyName + ds + groupTypeName + ds + persistent + ds;
		}

		public AppEntry(int uid, String packageName, String customName, boolean enabled, boolean persistent, int flags, String groupKey, String groupName, GroupFactory groupFactory) {
			assert !StringUtils.isEmpty(packageName);

			this.uid = uid;
			this.packageName = packageName;
			this.enabled = enabled;
			this.persistent = persistent;
			this.flags = flags;

			// Empty strings are stored as null, and the factory runs after all fields are set so
			// it sees a complete entry.
			this.customName = StringUtils.emptyToNull(customName);
			this.groupKey = StringUtils.emptyToNull(groupKey);
			if (this.groupKey != null) {
				this.groupName = StringUtils.emptyToNull(groupName);
				group = groupFactory.createGroup(this);
			}
		}

		public AppEntry(String s, GroupFactory groupFactory) {

			// Strings of 12 characters or fewer are rejected before parsing.
			if (s == null || s.length() <= 12) {
				throw new IllegalArgumentException();
			}

			char delimiter = s.charAt(0);
			List<String> tokens = StringUtils.split(s.substring(1), delimiter, true);
			// Accepts seven fields as well as eight; any other count fails.
			if (tokens.size() == 7 || tokens.size() == 8) {
				try {
					uid = Integer.parseInt(tokens.get(0));
					packageName = tokens.get(1);
					if (packageName.isEmpty()) {
						throw new IllegalArgumentException();
					}
					customName = StringUtils.emptyToNull(tokens.get(2));
					enabled = Boolean.parseBoolean(tokens.get(3));
					flags = Integer.parseInt(tokens.get(4));
					groupKey = StringUtils.emptyToNull(tokens.get(5));
					groupName = StringUtils.emptyToNull(tokens.get(6));

					if (tokens.size() == 8) {
						persistent = Boolean.parseBoolean(tokens.get(7));
					} else {
						// Seven-field form has no persistent field; treat the entry as persistent
						persistent = true;
					}
				} catch (NumberFormatException e) {
					// Number errors are rethrown as IllegalArgumentException, so callers handle
					// one exception type for every malformed input.
					throw new IllegalArgumentException();
				}
			} else {
				throw new IllegalArgumentException();
			}

			if (groupKey != null) {
				group = groupFactory.createGroup(this);
			}
		}

		public int getUid() {
			return uid;
		}

		public String getPackageName() {
			return packageName;
		}

		public String getDisplayName() {
			return !StringUtils.isEmpty(customName) ? customName : packageName;
		}

		public boolean isEnabled() {
			return enabled;
		}

		public boolean isPersistent() {
			return persistent;
		}

		public int getFlags() {
			return flags;
		}

		public String getGroupKey() {
			return groupKey;
		}
		
		public String getGroupName() {
			return groupName;
		}

		public boolean hasFlags() {
			return flags != 0;
		}

		public void clearFlags() {
			flags = 0;
		}

		/**
		 * Returns true when any field changed. Changing the group key, for example from "x" to "",
		 * first removes the entry from group x, then clears both the group link and the group
		 * name.
		 */
		public boolean update(String newCustomName, boolean newEnabled, boolean newPersistent, int newFlags, String newGroupKey, String newGroupName, GroupFactory groupFactory) {
			boolean changed = false;

			String cn = StringUtils.emptyToNull(newCustomName);
			String gn = StringUtils.emptyToNull(newGroupKey);
			// A group name without a group key is discarded.
			String gt = gn == null ? null : StringUtils.emptyToNull(newGroupName);

			if (!StringUtils.equal(this.customName, cn)) {
				this.customName = cn;
				changed = true;
			}

			if (this.enabled != newEnabled) {
				this.enabled = newEnabled;
				changed = true;
			}

			if (this.persistent != newPersistent) {
				this.persistent = newPersistent;
				changed = true;
			}

			if (this.flags != newFlags) {
				this.flags = newFlags;
				changed = true;
			}

			if (!StringUtils.equal(this.groupKey, gn)) {
				if (this.groupKey != null) {
					group.removeEntry(this);
					group = null;
				}

				this.groupKey = gn;

				if (gn != null) {
					group = groupFactory.createGroup(this);
				}
				changed = true;
			}
			if (!StringUtils.equal(this.groupName, gt)) {
				this.groupName = gt;
				changed = true;
			}

			return changed;
		}
	}

	public static abstract class GroupFactory {
		protected abstract AppGroup createGroup(AppEntry entry);
	}

	public static class AppGroup {

		private final int groupUid;
		private final String groupKey;
		/**
		 * Keyed by uid, so iteration runs in ascending uid order and each uid appears at most
		 * once.
		 */
		private final SparseArray<AppEntry> entries = new SparseArray<WebUsageData.AppEntry>();

		public AppGroup(int groupUid, AppEntry ae) {
			assert ae != null && ae.getGroupKey() != null;
			this.groupUid = groupUid;
			this.groupKey = ae.getGroupKey();
			entries.append(ae.getUid(), ae);
		}

		/**
		 * Parses "uid;key" as written by serialize; for example, "1005;mail" gives uid 1005 and
		 * key "mail". The split is at the first semicolon, so the key may contain more semicolons,
		 * but the first one must be neither the first nor the last character. The group starts
		 * with no entries.
		 */
		public AppGroup(String s) {
			if (s == null) {
				throw new IllegalArgumentException();
			}

			int delimiterIndex = s.indexOf(';');
			if (delimiterIndex <= 0 || delimiterIndex == s.length() - 1) {
				throw new IllegalArgumentException();
			}

			groupKey = s.substring(delimiterIndex + 1);
			try {
				groupUid = Integer.parseInt(s.substring(0, delimiterIndex));
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException();
			}
		}

		public String serialize() {
			return String.valueOf(groupUid) + ";" + groupKey;
		}

		public int getGroupUid() {
			return groupUid;
		}

		public String getGroupKey() {
			return groupKey;
		}

		/**
		 * Prefers a name from a persistent entry, then from any other entry, and falls back to the
		 * group key.
		 */
		public String getDisplayName() {
			if (entries.size() != 0) {
				for (int i=0; i < entries.size(); i++) {
					AppEntry ae = entries.valueAt(i);
					if (ae.isPersistent() && ae.getGroupName() != null) {
						return ae.getGroupName();
					}
				}
				for (int i=0; i < entries.size(); i++) {
					AppEntry ae = entries.valueAt(i);
					if (!ae.isPersistent() && ae.getGroupName() != null) {
						return ae.getGroupName();
					}
				}
			} 
			return groupKey;
		}
		
		/**
		 * Returns the nonzero flags of the lowest uid that has any, or zero when no entry has
		 * flags.
		 */
		public int getFlags() {
			for (int i=0; i < entries.size(); i++) {
				int flags = entries.valueAt(i).getFlags();
				if (flags != 0) {
					return flags;
				}
			}
			return 0;
		}

		public boolean isAllEnabled() {
			for (int i=0; i < entries.size(); i++) {
				if (!entries.valueAt(i).isEnabled()) {
					return false;
				}
			}
			// An empty group counts as not all enabled.
			return !isEmpty();
		}

		public boolean hasPersistent() {
			for (int i=0; i < entries.size(); i++) {
				if (entries.valueAt(i).isPersistent()) {
					return true;
				}
			}
			return false;
		}
		
		/**
		 * Returns a new list, so changing it does not change the group.
		 */
		public List<AppEntry> getEntries() {
			List<AppEntry> list = new ArrayList<WebUsageData.AppEntry>();
			for (int i=0; i < entries.size(); i++) {
				list.add(entries.valueAt(i));
			}
			return list;
		}

		public boolean isEmpty() {
			return entries.size() == 0;
		}

		public void addEntry(AppEntry ae) {
			assert entries.get(ae.getUid()) == null && 
				   ae.getGroupKey() != null && ae.getGroupKey().equals(groupKey);
			// put replaces any existing entry with the same uid.
			entries.put(ae.getUid(), ae);
		}
		
		public void removeEntry(AppEntry ae) {
			entries.remove(ae.getUid());
		}

	}
}
