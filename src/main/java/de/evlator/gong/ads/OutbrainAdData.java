package de.evlator.gong.ads;

import android.content.Context;

import com.outbrain.OBSDK.Entities.OBDisclosure;
import com.outbrain.OBSDK.Entities.OBRecommendation;
import com.outbrain.OBSDK.Entities.OBThumbnail;
import com.outbrain.OBSDK.Outbrain;

import java.util.Date;

public class OutbrainAdData {

	private OBRecommendation outbrainAdData;
	
	private OutbrainAdData() {
	} // OutbrainAdData
	
	static OutbrainAdData buildFrom(OBRecommendation outbrainAdData) {
		OutbrainAdData that = new OutbrainAdData();
		that.outbrainAdData = outbrainAdData;
		return that;
	} // buildFrom
	
	/**
	 * @return The url that should be opened if the ad is pressed
	 */
	public String getOnClickUrl() {
		if (outbrainAdData != null) {
			try {
				return Outbrain.getUrl(outbrainAdData);
			} catch (Throwable t) {
			}
		}
		return null;
	} // getOnClickUrl

	/**
	 * @return Boolean indicating if the link is video 
	 */
	public boolean isVideo() {
		return outbrainAdData != null && outbrainAdData.isVideo();
	} // isVideo

	/**
	 * @return Boolean indicating if the recommendation is paid
	 */
	public boolean isPaid() {
		return outbrainAdData != null && outbrainAdData.isPaid();
	} // isPaid

	private OBThumbnail getThumbnail() {
		return outbrainAdData != null ? outbrainAdData.getThumbnail() : null;
	} // getThumbnail

	/**
	 * @return The image url for the ad, when applicable
	 */
	public String getImageUrl() {
		return getThumbnail() != null ? getThumbnail().getUrl() : null;
	} // getImageUrl

	/**
	 * @return The image thumbnail's width, -1 if there is no thumbnail
	 */
	public int getImageWidth() {
		return getThumbnail() != null ? getThumbnail().getWidth() : -1;
	} // getImageWidth

	/**
	 * @return The image thumbnail's height, -1 if there is no thumbnail
	 */
	public int getImageHeight() {
		return getThumbnail() != null ? getThumbnail().getHeight() : -1;
	} // getImageHeight

	/**
	 * @return The headline of the ad
	 */
	public String getContent() {
		return outbrainAdData != null ? outbrainAdData.getContent() : null;
	} // getContent

	/**
	 * @return The author of the content 
	 */
	public String getAuthor() {
		return outbrainAdData != null ? outbrainAdData.getAuthor() : null;
	} // getAuthor

	/**
	 * @return The date of which the content was published
	 */
	public Date getPublishDate() {
		return outbrainAdData != null ? outbrainAdData.getPublishDate() : null;
	} // getPublishDate

	/**
	 * @return The name of the advertiser.
	 */
	public String getAdvertiserName() {
		return outbrainAdData != null ? outbrainAdData.getAdvertiserName() : null;
	} // getAdvertiserName

	/**
	 * @return A string with the ID of the paid content
	 */
	public String getPaidContentId() {
		return outbrainAdData != null ? outbrainAdData.getPaidContentId() : null;
	} // getPaidContentId

	/**
	 * @return Whether the ad belongs to the same publisher
	 */
	public boolean isSameSource() {
		return outbrainAdData != null && outbrainAdData.isSameSource();
	} // isSameSource

	/**
	 * @return The source of the recommendation
	 */
	public String getSourceName() {
		return outbrainAdData != null ? outbrainAdData.getSourceName() : null;
	} // getSourceName

	/**
	 * @return Boolean indicating whether the recommendation is a real time bidding one
	 */
	public boolean isRTB() {
		return outbrainAdData != null && outbrainAdData.isRTB();
	} // isRTB

	private OBDisclosure getDisclosure() {
		return outbrainAdData != null ? outbrainAdData.getDisclosure() : null;
	} // getDisclosure

	/**
	 * @return The disclosure icon url of the ad 
	 */
	public String getDisclosureIconUrl() {
		return getDisclosure() != null ? getDisclosure().getIconUrl() : null;
	} // getDisclosureIconUrl

	/**
	 * @return The url that should be opened if the disclosure is clicked
	 */
	public String getDisclosureClickUrl() {
		return getDisclosure() != null ? getDisclosure().getClickUrl() : null;
	} // getDisclosureClickUrl

	public String getOutbrainAboutUrl(Context context) {
		try {
			return Outbrain.getOutbrainAboutURL(context);
		} catch (Throwable t) {
		}
		return null;
	} // getOutbrainAboutUrl

} // class OutbrainAdData
