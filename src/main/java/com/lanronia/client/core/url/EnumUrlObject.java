/*
 * Lists the REST resources a URL can target, each pairing a path fragment with an API prefix from
 * ApiFragment. Constants built with one argument get the /api/v1 prefix. A ### in a fragment marks
 * where UrlBuilder substitutes an EMBEDDED_ID value, e.g. /models/###/tables with id 7 becomes
 * /models/7/tables.
 */
package com.lanronia.client.core.url;

public enum EnumUrlObject {
	DATASOURCE                      ("/datasources"),
	DATASOURCEMAPPINGS              ("/datasourcemappings"),
	DATASOURCEMAPPINGS_BY_MODEL     ("/models/###/datasourcemappings"),
	MODELS                          ("/models"),
	DATASOURCEMAPPINGS_BY_DATASOURCE("/datasources/###/datasourcemappings"),
	TABLES                          ("/tables"),
	TABLES_BY_MODEL                 ("/models/###/tables"),
	VIEWS_BY_MODEL                  ("/models/###/views"),
	DSSAVEDSEARCH                   ("/datasources/savedsearches"),
	DSSEARCH                        ("/datasources/search"),
	PERSON                          ("/people"),
	CREDENTIALS_BY_DATASOURCE       ("/datasources/###/logincredentials"),
	CREDENTIAL                      ("/logincredentials"),
	CREDENTIAL_PASSWORD_LOCKER      ("/logincredentials/###/passwordlocker"),
	DELTA                           ("/monitor/delta"),
	MONITOR_ACTION                  ("/monitor/action"),
	ALERT_EVENT                     ("/monitor/alertEvent"),
	GROUPS                          ("/groups"),
	GROUPS_MEMBERS                  ("/groups/###/members"),
	/**
	 * These three use other API prefixes under UrlBuilder.build, but buildSearch still puts
	 * /api/v1 in front of them.
	 */
	MONITORING_DS_ALERTS            ("/DSAlerts",ApiFragment.API_MONITORING_URL),
	ACKNOWLEDGE_ALERT               ("/acknowledgeAlert", ApiFragment.API_MONITORING_URL),
	OTHER_INSTANCES                 ("/sqlEditorOther",ApiFragment.AGENT_CORE_REST_API);

	/**
	 * Path prefixes placed between the base URL and the resource fragment.
	 */
	public enum ApiFragment {
		API_TS_V1_URL("/api/v1"),
		API_MONITORING_URL("/api/perfIQ/monitoringapi"),
		AGENT_CORE_REST_API("/agentCore/rest");

		private final String apiFragment;
		ApiFragment(String anApiFragmentParam){
			this.apiFragment = anApiFragmentParam;
		}

		public String getApiFragment() {
			return apiFragment;
		}
	}


	private String urlFragment;
	private ApiFragment apiFragment;

	EnumUrlObject(String urlFragment) {
		this(urlFragment, ApiFragment.API_TS_V1_URL);
	}

	EnumUrlObject(String urlFragmentParam, ApiFragment anApiFragmentParam) {
		this.urlFragment = urlFragmentParam;
		this.apiFragment = anApiFragmentParam;
	}

	public String getUrlFragment() {
		return urlFragment;
	}

	public String getApiFragment() {
		// Returns null only when apiFragment is null, which no constant here has; UrlBuilder then
		// falls back to /api/v1.
		return apiFragment == null ? null : apiFragment.getApiFragment();
	}
}
