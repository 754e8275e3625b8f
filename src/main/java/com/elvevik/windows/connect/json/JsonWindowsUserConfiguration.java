package com.elvevik.windows.connect.json;

import java.util.Collection;

public class JsonWindowsUserConfiguration extends JsonUUIDResource {

	boolean enabled;
	Collection<JsonUUIDReference> nodes;
	Collection<String> importGroups;
	
	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public Collection<JsonUUIDReference> getNodes() {
		return nodes;
	}
	public void setNodes(Collection<JsonUUIDReference> nodes) {
		this.nodes = nodes;
	}
	public Collection<String> getImportGroups() {
		return importGroups;
	}
	public void setImportGroups(Collection<String> importGroups) {
		this.importGroups = importGroups;
	}
}
