package com.splunk.itsi.topology.kvstore;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.splunk.itsi.rule.engine.core.utils.CommonUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an ITSIServiceTemplate from the JSON that the service endpoint returns.
 */
public class ITSIServiceTemplateUtils {

	public ITSIServiceTemplate getITSIServiceTemplates(final InputStream content) throws IOException {
		return new ObjectMapper().readValue(CommonUtils.formatContent(content), ITSIServiceTemplate.class);
	}
}
