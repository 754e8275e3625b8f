package com.elvevik.windows.connect.json;

import com.hypersocket.json.ResourceStatus;

public class JsonWindowsUsersConfigurationStatus extends ResourceStatus<JsonWindowsUserConfiguration> {

}
