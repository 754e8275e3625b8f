package com.elvevik.windows.connect.json;

import com.hypersocket.json.JsonResourceStatusTemplate;

public class JsonNodeList extends JsonResourceStatusTemplate<JsonSecureNodeClient[]> {

}
