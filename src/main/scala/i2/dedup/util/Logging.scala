/*
 * Mixes StrictLogging's logger, created when the instance is built, into classes.
 */
package i2.dedup.util

import com.typesafe.scalalogging.StrictLogging

trait Logging extends StrictLogging
