package com.obdaro.android.mln.ads.vast;

import android.location.Location;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Holds optional values. The constructor is private, so instances come only from Builder.build().
 */
public class VastTagKeyReplacements {

	private String userAgent;
	private String appName;
	private String appPackageId;
	private String ipAddress;
	private String advertisingId;
	private String categoryName;
	private String subcategoryName;
	private Location location;
	private Map<String, String> customParams;

	/**
	 * Each Optional getter returns absent when the builder field was never set or was set to null.
	 */
	public Optional<String> getUserAgent() {
		return Optional.fromNullable(userAgent);
	}

	public Optional<String> getAppName() {
		return Optional.fromNullable(appName);
	}

	public Optional<String> getAppPackageId() {
		return Optional.fromNullable(appPackageId);
	}

	public Optional<String> getIpAddress() {
		return Optional.fromNullable(ipAddress);
	}

	public Optional<String> getAdvertisingId() {
		return Optional.fromNullable(advertisingId);
	}

	public Optional<String> getCategoryName() {
		return Optional.fromNullable(categoryName);
	}

	public Optional<String> getSubcategoryName() {
		return Optional.fromNullable(subcategoryName);
	}

	public Optional<Location> getLocation() {
		return Optional.fromNullable(location);
	}

	/**
	 * Unlike the other getters, this one is not wrapped in Optional. It is non-null unless the
	 * builder was given a null map. It returns the same map instance that was passed to the
	 * builder.
	 */
	public Map<String, String> getCustomParams() {
		return customParams;
	}

	private VastTagKeyReplacements
	(String userAgent, String appName,
	 String appPackageId, String ipAddress,
	 String advertisingId, String categoryName,
	 String subcategoryName, Location location,
	 Map<String, String> customParams) {
		this.userAgent = userAgent;
		this.appName = appName;
		this.appPackageId = appPackageId;
		this.ipAddress = ipAddress;
		this.advertisingId = advertisingId;
		this.categoryName = categoryName;
		this.subcategoryName = subcategoryName;
		this.location = location;
		this.customParams = customParams;
	}

	/**
	 * Responsible for constructing {@link VastTagKeyReplacements} instances.
	 */
	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Helper inner class for building {@link VastTagKeyReplacements}
	 */
	public static class Builder {

		private String userAgent;
		private String appName;
		private String appPackageId;
		private String ipAddress;
		private String advertisingId;
		private String categoryName;
		private String subcategoryName;
		private Location location;
		/**
		 * Starts as an empty immutable map, so build() without customParams still yields a
		 * non-null map.
		 */
		private Map<String, String> customParams = ImmutableMap.of();

		public Builder() {

		}

		/**
		 * Sets the {@code userAgent} field for this builder.
		 */
		public Builder userAgent(String userAgent) {
			this.userAgent = userAgent;
			return this;
		}

		/**
		 * Sets the {@code appName} field for this builder.
		 */
		public Builder appName(String appName) {
			this.appName = appName;
			return this;
		}

		/**
		 * Sets the {@code appPackageId} field for this builder.
		 */
		public Builder appPackageId(String appPackageId) {
			this.appPackageId = appPackageId;
			return this;
		}

		/**
		 * Sets the {@code ipAddress} field for this builder.
		 */
		public Builder ipAddress(String ipAddress) {
			this.ipAddress = ipAddress;
			return this;
		}

		/**
		 * Sets the {@code advertisingId} field for this builder.
		 */
		public Builder advertisingId(String advertisingId) {
			this.advertisingId = advertisingId;
			return this;
		}

		/**
		 * Sets the {@code categoryName} field for this builder.
		 */
		public Builder categoryName(String name) {
			categoryName = name;
			return this;
		}

		/**
		 * Sets the {@code subcategoryName} field for this builder.
		 */
		public Builder subcategoryName(String name) {
			subcategoryName = name;
			return this;
		}

		/**
		 * Sets the {@code location} field for this builder.
		 */
		public Builder location(Location location) {
			this.location = location;
			return this;
		}

		/**
		 * Sets the {@code customParams} field for this builder.
		 */
		public Builder customParams(Map<String, String> customParams) {
			// Null is accepted and replaces the empty default. The caller's map is stored without
			// copying, so later changes to it show through getCustomParams().
			this.customParams = customParams;
			return this;
		}

		/**
		 * Builds from this builder a new {@link VastTagKeyReplacements}
		 * instance.
		 */
		public VastTagKeyReplacements build() {
			// Unset fields pass through as null. Each call creates a new instance from the
			// builder's current state, so one builder can produce several instances.
			return new VastTagKeyReplacements(
					userAgent,
					appName,
					appPackageId,
					ipAddress,
					advertisingId,
					categoryName,
					subcategoryName,
					location,
					customParams);
		}
	}
}
