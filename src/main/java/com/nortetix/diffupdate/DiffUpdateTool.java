/*
 * Applies a patch through the native applyPatch and keeps the outcome as a message for a later
 * GetReturnMessage call.
 */
package com.nortetix.diffupdate;

/**
 * Makes a new package from an old one and a patch in the bsdiff 4 format, in the native
 * library diffupdate that U3DInstaller loads.
 */
public class DiffUpdateTool {
	/**
	 * Empty until the first patch attempt.
	 */
	private String returnMessage = "";

	public boolean MakeNewPackFromPatchAndOldPack(String patchPath, String oldPackPath, String newPackPath) {
		// The native method takes its paths in a different order: old, new, then patch.
		String error = applyPatch(oldPackPath, newPackPath, patchPath);
		returnMessage = error == null ? "ok" : error;
		return error == null;
	}

	/** "ok" after a new package was made, else why it was not. */
	public String GetReturnMessage() {
		return returnMessage;
	}

	/** Returns null on success, else the reason for the failure. */
	private static native String applyPatch(String oldPath, String newPath, String patchPath);
}
