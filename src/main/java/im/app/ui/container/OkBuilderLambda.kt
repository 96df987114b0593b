/*
 * Writes latitude, longitude, accuracy and type into a JSON object builder. The coordinates come
 * from the constructor values, not from the Location, which supplies only accuracy.
 */
package im.app.ui.container

import android.location.Location

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put

class OkBuilderLambda(
    private val latitude: Double,
    private val longitude: Double,
    private val location: Location,
    private val type: String,
) : (JsonObjectBuilder) -> Unit {

    override fun invoke(builder: JsonObjectBuilder) {
        builder.put("latitude", latitude)
        builder.put("longitude", longitude)
        // Location accuracy is a Float, so it is widened to Double for put.
        builder.put("accuracy", location.accuracy.toDouble())
        builder.put("type", type)
    }
}
