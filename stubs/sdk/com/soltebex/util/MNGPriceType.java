// Stand-in for the SolteBex (MAdvertise) ad SDK: how a native ad's price reads.
package com.soltebex.util;

public enum MNGPriceType {
	MNGPriceTypeUnknown,
	MNGPriceTypeFree,
	MNGPriceTypePayable,
}
