/*
 * Lets callers read the current cluster members as an Enumeration.
 */
package com.selrario.cldc.clustermembership;

import java.util.Enumeration;

public interface ClusterMembership {
	public Enumeration getMembers();
}
