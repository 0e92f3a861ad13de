package com.alvator.arch.util

import scala.jdk.CollectionConverters.*

import com.typesafe.config.{Config, ConfigObject, ConfigRenderOptions, ConfigValueType}
import io.circe.Decoder

/** Reading Typesafe Config sections as maps, and decoding them with circe. */
object ConfigUtil {
  type ConfigMap[A] = Map[String, A]

  /** The object sections below path, by key; an absent path gives an empty map, non-object entries are skipped. */
  def getConfigMap(c: Config, path: String): ConfigMap[Config] =
    entries(c, path).collect { case (k, o: ConfigObject) => k -> o.toConfig }

  /** The string entries below path, by key. */
  def getStringMap(c: Config, path: String): ConfigMap[String] =
    entries(c, path).collect { case (k, v) if v.valueType == ConfigValueType.STRING => k -> v.unwrapped.toString }

  /** The config as JSON (resolved; numbers and booleans keep their types), decoded. */
  def decode[A](c: Config)(implicit d: Decoder[A]): Either[io.circe.Error, A] =
    io.circe.parser.decode[A](c.root.render(ConfigRenderOptions.concise))

  @annotation.targetName("decodeWith")
  def decode[A](c: Config, d: Decoder[A]): Either[io.circe.Error, A] = decode[A](c)(d)

  /** config.decode[A] */
  implicit class ConfigDecoding(c: Config) {
    def decode[A](implicit d: Decoder[A]): Either[io.circe.Error, A] = ConfigUtil.decode[A](c)(d)
  }

  private def entries(c: Config, path: String) =
    if (c.hasPath(path)) c.getObject(path).asScala.toMap else Map.empty
}
