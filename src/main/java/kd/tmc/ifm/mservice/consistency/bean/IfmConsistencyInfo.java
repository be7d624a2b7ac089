/*
 * Carries the parameters of one eventual-consistency push: business type, service name, the
 * business ids to push, and two entity names. build sets the first three; the entity names and the
 * callback are set afterwards. setCallback returns the instance for chaining.
 */
package kd.tmc.ifm.mservice.consistency.bean;

import java.io.Serializable;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.kdtx.sdk.api.DTXCallback;

/**
 * @Description 最终一致性服务参数
 */
public class IfmConsistencyInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String businessType;
	private String serviceName;
	private List<Object> businessIds;
	private String cfmEntityName;
	private String ifmEntityName;
	/**
	 * Transient, so Java serialisation drops the callback, and needCallback is false on a
	 * deserialised copy.
	 */
	private transient DTXCallback callback;

	public static IfmConsistencyInfo build(String businessType, String serviceName, List<Object> businessIds) {
		IfmConsistencyInfo info = new IfmConsistencyInfo();
		info.businessType = businessType;
		info.serviceName = serviceName;
		info.businessIds = businessIds;
		return info;
	}

	public IfmConsistencyInfo setCallback(DTXCallback callback) {
		this.callback = callback;
		return this;
	}

	public boolean needCallback() {
		return callback != null;
	}

	public String getBusinessType() {
		return businessType;
	}

	public String getServiceName() {
		return serviceName;
	}

	public List<Object> getBusinessIds() {
		return businessIds;
	}

	public String getBusinessIdStr() {
		// Joins the ids with commas through String.valueOf; for example, [11, 12] gives "11,12"
		// and an empty list gives "". businessIds must have been set.
		return businessIds.stream().map(String::valueOf).collect(Collectors.joining(","));
	}

	public String getCfmEntityName() {
		return cfmEntityName;
	}

	public void setCfmEntityName(String cfmEntityName) {
		this.cfmEntityName = cfmEntityName;
	}

	public void setIfmEntityName(String ifmEntityName) {
		this.ifmEntityName = ifmEntityName;
	}

	public DTXCallback getCallback() {
		return callback;
	}

	@Override
	public String toString() {
		// Leaves out the callback.
		return "IfmConsistencyInfo{businessType=" + businessType + ", serviceName=" + serviceName
				+ ", businessIds=" + businessIds + ", cfmEntityName=" + cfmEntityName
				+ ", ifmEntityName=" + ifmEntityName + "}";
	}
}
