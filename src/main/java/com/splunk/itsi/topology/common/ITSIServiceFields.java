/*
 * Enumerates two ITSI service field keys, each carrying its raw field string. Both toString and
 * names() yield those strings, so names() returns service_ids then serviceid, in declaration
 * order.
 */
package com.splunk.itsi.topology.common;

public enum ITSIServiceFields {
	SERVICEIDS("service_ids"),
	ENTITYSERVICEID("serviceid");
	
	private String serviceFields;
	
	
	private ITSIServiceFields(String serviceFields){
		this.serviceFields = serviceFields;
		
	}
	
	public static String[] names() {
		ITSIServiceFields[] serviceFields = values();
		String[] names = new String[serviceFields.length];

	    for (int i = 0; i < serviceFields.length; i++) {
	      names[i] = serviceFields[i].getServiceFields();
	    }

	    return names;
	}
	
	public String getServiceFields(){
		return this.serviceFields;
	}
	
	@Override
    public String toString() {
        return this.getServiceFields();
    }

}
