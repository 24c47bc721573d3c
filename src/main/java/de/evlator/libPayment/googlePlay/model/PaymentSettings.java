package de.evlator.libPayment.googlePlay.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What the app sells and how purchases are checked: the subscriptions on offer, the store's public
 * key (DER encoded) that purchase signatures are verified with, and the coupon service.
 */
public final class PaymentSettings {

	/**
	 * A subscription product and the days one period of it runs.
	 */
	public static final class Subscription {

		public final String sku;
		public final int days;

		public Subscription(final String pSku, final int pDays) {
			if (pSku == null || pSku.length() == 0) throw new IllegalArgumentException("sku is empty");
			if (pDays <= 0) throw new IllegalArgumentException("days must be positive");
			sku = pSku;
			days = pDays;
		}
	}

	private final boolean aDebugMode;
	private final String aCrossDeviceCouponMD5Check;
	private final String aCrossDeviceCouponUrl;
	private final boolean aFeatureSubscriptionEnabled;
	private final List<Subscription> aSubscriptions;
	private final byte[] aPaymentData;

	private PaymentSettings(final Builder pBuilder) {
		aDebugMode = pBuilder.aDebugMode;
		aCrossDeviceCouponMD5Check = pBuilder.aCrossDeviceCouponMD5Check;
		aCrossDeviceCouponUrl = pBuilder.aCrossDeviceCouponUrl;
		aFeatureSubscriptionEnabled = pBuilder.aFeatureSubscriptionEnabled;
		aSubscriptions = Collections.unmodifiableList(new ArrayList<>(pBuilder.aSubscriptions));
		aPaymentData = pBuilder.aPaymentData;
	}

	public boolean isDebugMode() {
		return aDebugMode;
	}

	/**
	 * The salt of the MD5 signature sent with a coupon to the coupon service.
	 */
	public String getCrossDeviceCouponMD5Check() {
		return aCrossDeviceCouponMD5Check;
	}

	public String getCrossDeviceCouponUrl() {
		return aCrossDeviceCouponUrl;
	}

	public boolean isFeatureSubscriptionEnabled() {
		return aFeatureSubscriptionEnabled;
	}

	/**
	 * The subscription sold under the sku, or null when the app does not sell it.
	 */
	public Subscription getSubscription(final String pSku) {
		for (final Subscription subscription : aSubscriptions) {
			if (subscription.sku.equals(pSku)) return subscription;
		}
		return null;
	}

	public byte[] getPaymentData() {
		return aPaymentData;
	}

	public static final class Builder {

		private boolean aDebugMode;
		private String aCrossDeviceCouponMD5Check;
		private String aCrossDeviceCouponUrl;
		private boolean aFeatureSubscriptionEnabled;
		private List<Subscription> aSubscriptions = Collections.emptyList();
		private byte[] aPaymentData;

		public Builder setDebugMode(final boolean pDebugMode) {
			aDebugMode = pDebugMode;
			return this;
		}

		public Builder setCrossDeviceCouponMD5Check(final String pSalt) {
			aCrossDeviceCouponMD5Check = pSalt;
			return this;
		}

		public Builder setCrossDeviceCouponUrl(final String pUrl) {
			aCrossDeviceCouponUrl = pUrl;
			return this;
		}

		public Builder setFeatureSubscriptionEnabled(final boolean pEnabled) {
			aFeatureSubscriptionEnabled = pEnabled;
			return this;
		}

		public Builder setSubscriptionsInformation(final List<Subscription> pSubscriptions) {
			aSubscriptions = pSubscriptions == null ? Collections.<Subscription>emptyList() : pSubscriptions;
			return this;
		}

		public Builder setPaymentData(final byte[] pPaymentData) {
			aPaymentData = pPaymentData;
			return this;
		}

		public PaymentSettings build() {
			return new PaymentSettings(this);
		}
	}
}
