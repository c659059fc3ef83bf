package i2.dedup.streaming.domain

/** The repository identity read from uuid.si3, label.si3, version.si3 and the optional secret.si3. */
case class Si3MetaData(uuid: String, label: String, version: String, secret: Option[String])
