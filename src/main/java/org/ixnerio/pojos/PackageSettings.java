/*
 * Immutable, serializable value holding a uid, an op code, a package name and a mode, with equals
 * and hashCode defined over all four fields.
 */
package org.ixnerio.pojos;

import java.io.Serializable;

public class PackageSettings implements Serializable {
	private static final long serialVersionUID = -1486163240907149677L;
	private final Integer uid;
	private final Integer op;
	private final String pkgName;
	private final Integer mode;

	/**
	 * The int arguments are boxed into Integer fields, so objects from this constructor never hold
	 * a null number; the null branches below only matter for pkgName.
	 */
	public PackageSettings(int uid, int op, String pkgName, int mode) {

		this.uid = uid;
		this.op = op;
		this.pkgName = pkgName;
		this.mode = mode;
	}

	@Override
	public int hashCode() {
		// Starts at 1 and folds mode, op, pkgName and uid in that order; with every field null the
		// result would be 31^4 = 923521.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mode == null) ? 0 : mode.hashCode());
		result = prime * result + ((op == null) ? 0 : op.hashCode());
		result = prime * result + ((pkgName == null) ? 0 : pkgName.hashCode());
		result = prime * result + ((uid == null) ? 0 : uid.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PackageSettings other = (PackageSettings) obj;
		// Each field must match by value, through Integer.equals rather than ==, with two nulls
		// counting as equal.
		if (mode == null) {
			if (other.mode != null)
				return false;
		} else if (!mode.equals(other.mode))
			return false;
		if (op == null) {
			if (other.op != null)
				return false;
		} else if (!op.equals(other.op))
			return false;
		if (pkgName == null) {
			if (other.pkgName != null)
				return false;
		} else if (!pkgName.equals(other.pkgName))
			return false;
		if (uid == null) {
			if (other.uid != null)
				return false;
		} else if (!uid.equals(other.uid))
			return false;
		return true;
	}

	public Integer getUid() {
		return uid;
	}

	public Integer getOp() {
		return op;
	}

	public String getPkgName() {
		return pkgName;
	}

	public Integer getMode() {
		return mode;
	}

	@Override
	public String toString() {
		return "PackageSettings [uid=" + uid + ", op=" + op + ", pkgName="
				+ pkgName + ", mode=" + mode + "]";
	}
	
	
}
