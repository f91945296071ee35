/*
 * Produces a fresh random UUID string to serve as a sync object's GID.
 */
package com.obdetra.libmoneywiz.Core.Sync;

import java.util.UUID;

public class GIDGenerator {

	public static String generateGID() {
		return UUID.randomUUID().toString();
	}
}
