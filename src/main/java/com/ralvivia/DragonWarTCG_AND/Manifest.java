/*
 * Holds a permission name and a permission-group name as string constants, so code can refer to
 * them without retyping the literals.
 */
package com.ralvivia.DragonWarTCG_AND;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE="com.ralvivia.DragonWarTCG_AND.permission.C2D_MESSAGE";
	}
	public static final class permission_group {
		public static final String NETWORK="android.permission-group.NETWORK";
	}
}
