package im.app.ui.container

import com.google.zxing.BarcodeFormat
import im.core.presentation.Vec

/** A decoded symbol: the text payload, its symbology, and its detection points. */
class RawCode(val text: String, val format: BarcodeFormat, val points: ArrayList<Vec>)
