/*
 * Provides a concrete, @Keep-annotated subclass of AbstractCmpHelper.
 */
package de.evlator.klack.model

import androidx.annotation.Keep
import de.evlator.util.AbstractCmpHelper

@Keep
class CmpHelper : AbstractCmpHelper()
