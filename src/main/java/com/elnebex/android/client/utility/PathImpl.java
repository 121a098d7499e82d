/*
 * Represents a node whose path text has the form /username/device/mountpoint/rest, holding
 * persisted fields (id, hashes, deletion marks, counts, a parent link) next to values parsed from
 * that text. The username, device, mount point and parent string are filled lazily by initPaths
 * the first time a getter needs them, guarded by pathsInitialized. setPath clears them and the
 * flag, so the next read parses again. Two parents coexist: getParent derives a new PathImpl from
 * the text, while getRealParent returns whatever setParent stored. Equality follows id when both
 * objects carry one.
 */
package com.elnebex.android.client.utility;

import java.util.Set;

public class PathImpl implements Path {

	public static final String COUNT_CHILDREN = ".countChildren";
	public static final String SORT_DELETED = ".sortDeleted";

	private static final long serialVersionUID = 119735365719005673L;

	// Real properties
	private Long id;
	private String path;
	private String name;
	private String hash;
	private String parentHash;
	private String username;
	private String mp;
	private String device;
	private Long deleted;
	private Boolean deletedBit;
	private Boolean parentDeleted;
	private PathImpl parent;
	private Set<PathImpl> children;
	private Long pathCount;
	private Long fileCount;

	// Derived property
	private PathImpl root;
	private PathImpl parentPath;

	// Helper property
	private String parent_s;

	// Persistence helpers
	private boolean pathsInitialized;

	public PathImpl() {
		pathsInitialized = false;
	}

	public PathImpl(String path) {
		this.path = path;
		this.name = getName(path);

		pathsInitialized = false;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		// Before parsing, trailing slashes are stripped in place so the text returned matches what
		// initPaths will use; after parsing, initPaths has already stripped them.
		if (!pathsInitialized) {
			// cut trailing slashes
			while (path.endsWith("/")) {
				path = path.substring(0, path.length() - 1);
			}
		}

		return path;
	}

	public PathImpl setPath(String path) {
		this.path = path;
		this.name = getName(path);
		// Clears parsed parts so the next getter parses again. parent_s is left alone, but
		// initPaths always reassigns it.
		username = device = mp = null;
		parentPath = root = null;

		pathsInitialized = false;

		return this;
	}

	public String getHash() {
		return hash;
	}

	public PathImpl setHash(String hash) {
		this.hash = hash;

		return this;
	}

	public String getUsername() {
		if (username == null && !pathsInitialized) {
			initPaths();
		}
		return username;
	}

	public String getDevice() {
		if (!pathsInitialized)
			initPaths();
		return device;
	}

	public String getMountPoint() {
		if (!pathsInitialized)
			initPaths();
		return mp;
	}

	public PathImpl getParent() {
		if (!pathsInitialized)
			initPaths();

		// Built once from parent_s and cached; the new object has only its path and name, with no
		// id or hash.
		if (parent_s != null && parentPath == null) {
			parentPath = new PathImpl(parent_s);
		}

		return parentPath;
	}

	public PathImpl getRealParent() {
		return parent;
	}

	public PathImpl setParent(PathImpl parent) {
		this.parent = parent;

		return this;
	}

	public String getParentHash() {
		return parentHash;
	}

	public PathImpl setParentHash(String parentHash) {
		this.parentHash = parentHash;

		return this;
	}

	public Boolean getParentDeleted() {
		return parentDeleted;
	}

	public PathImpl setParentDeleted(Boolean parentDeleted) {
		this.parentDeleted = parentDeleted;

		return this;
	}

	public PathImpl getRoot() {
		if (!pathsInitialized)
			initPaths();

		if (root == null) {
			// The root is the mount point level: for "/u/dev/mp/dir/f" this gives "/u/dev/mp".
			root = new PathImpl("/" + username + "/" + device + "/" + mp);
		}

		return root;
	}

	public boolean isRoot() {
		if (!pathsInitialized)
			initPaths();

		// True for "/u/dev/mp", where nothing follows the mount point, and also for shorter paths
		// such as "/u/dev".
		return parent_s == null;
	}

	public Long getDeleted() {
		return deleted;
	}

	public PathImpl setDeleted(Long deleted) {
		this.deleted = deleted;
		// Keeps deletedBit in step with the timestamp, so a non-null value means TRUE;
		// setDeletedBit can later set it independently.
		deletedBit = deleted != null ? Boolean.TRUE : Boolean.FALSE;

		return this;
	}

	public Boolean getDeletedBit() {
		return deletedBit;
	}

	public PathImpl setDeletedBit(Boolean deletedBit) {
		this.deletedBit = deletedBit;

		return this;
	}

	public Long getPathCount() {
		return pathCount;
	}

	public PathImpl setPathCount(Long pathCount) {
		this.pathCount = pathCount;

		return this;
	}

	public Long getFileCount() {
		return fileCount;
	}

	public PathImpl setFileCount(Long fileCount) {
		this.fileCount = fileCount;

		return this;
	}

	private void initPaths() {
		// cut trailing slashes
		while (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}

		int findfrom = 0;

		// Worked example for "/u/dev/mp/dir/f" (length 15). The first slash after index 1 is at 2,
		// so username is "u". Device starts at 3 and runs to the slash at 6, giving "dev". mp
		// starts at 7 and ends at 9, giving "mp".
		if (username == null && path.length() > findfrom + 1) {
			int index = path.indexOf("/", findfrom + 1);
			if (index != -1)
				username = path.substring(findfrom + 1, index);
			else
				username = path.substring(findfrom + 1);
		}

		if (username != null && path.length() > findfrom + 1 + username.length() + 1) {
			int index = path.indexOf("/", findfrom + 1 + username.length() + 1);
			if (index != -1)
				device = path.substring(findfrom + 1 + username.length() + 1, index);
			else
				device = path.substring(findfrom + 1 + username.length() + 1);
		}

		if (device != null && path.length() > findfrom + 1 + username.length() + 1 + device.length() + 1) {
			int index = path.indexOf("/", findfrom + 1 + username.length() + 1 + device.length()
					+ 1);
			if (index != -1)
				mp = path.substring(findfrom + 1 + username.length() + 1 + device.length() + 1,
						index);
			else
				mp = path.substring(findfrom + 1 + username.length() + 1 + device.length() + 1);
		}

		// A parent exists only when text follows the mount point. Continuing the example, 15 > 10,
		// mpIndex is 9 and the last slash is at 13, so parent_s is "/u/dev/mp/dir". For
		// "/u/dev/mp/dir" the last slash equals mpIndex, giving "/u/dev/mp". For "/u/dev/mp" the
		// length check fails and parent_s is null.
		if (mp != null
				&& path.length() > findfrom + 1 + username.length() + 1 + device.length() + 1
						+ mp.length() + 1) {
			int mpIndex = path.indexOf("/", findfrom + 1 + username.length() + 1 + device.length()
					+ 1);
			int lastIndex = path.lastIndexOf("/");

			if (lastIndex > mpIndex)
				parent_s = path.substring(0, lastIndex);
			else if (lastIndex == mpIndex)
				parent_s = path.substring(0, lastIndex);
			else
				parent_s = null;
		} else {
			parent_s = null;
		}

		// Set even when some segments stayed null, so short paths are not parsed again on every
		// call.
		pathsInitialized = true;
	}

	private String getName(String path) {
		// cut trailing slashes
		while (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}

		// "/u/dev/mp/dir/f" gives "f". A top-level "/u" has its only slash at index 0 and, like
		// text with no slash, yields null.
		int delimiter = path.lastIndexOf("/");
		if (delimiter > 0)
			return path.substring(delimiter + 1);
		else
			return null;
	}

	@Override
	public boolean equals(Object o) {
		// Two objects with the same non-null id are equal; otherwise, including when this id is
		// null, equality falls back to identity, and hashCode mirrors that choice.
		if (o != null && o instanceof PathImpl) {
			final Long oid = ((PathImpl) o).id;
			if (oid != null && oid.equals(this.id)) {
				return true;
			}
		}
		return super.equals(o);
	}

	@Override
	public int hashCode() {
		if (id != null) {
			return id.hashCode();
		}
		return super.hashCode();
	}

	@Override
	public String toString() {
		return getPath();
	}

}
