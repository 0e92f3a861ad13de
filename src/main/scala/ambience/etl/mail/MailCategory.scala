/*
 * Bundles the mail step builders into one category that can describe and register them.
 */
package ambience.etl.mail

import ambience.etl.{ ETLNodeCategory, ETLStepCategory, StepBuilderRegistry }

object MailCategory extends ETLNodeCategory:
  lazy val all = ComposeMail :: DeconstructMail :: IMAPFolderList ::
    IMAPReadFolder :: SendMail :: Nil

  lazy val definition = ETLStepCategory(
    name = "Category.mail",
    supportedSteps = all.map(_.stepType)
  )

  /**
   * Hands each builder in all to the registry in list order, and again on every call.
   */
  def register(): Unit = all.foreach(StepBuilderRegistry.register)
