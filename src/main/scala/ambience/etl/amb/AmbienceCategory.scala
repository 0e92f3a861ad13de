/*
 * Registers the step builders of the "amb" ETL category and holds lazily resolved stores that
 * those steps share. A single choice, made from ModuleControl, picks either the full builder list
 * or a smaller subset. Both the category definition and registration read that same choice, so the
 * advertised step types match the registered builders. The collection handles are Tasks obtained
 * from CodexDB, UserDB or AdminCollections on first access.
 */
package ambience.etl.amb

import ambience.etl.*
import ambience.framework.AdminCollections
import ambience.module.ModuleControl
import ambience.module.UserDB

import com.alvator.arch.Elixir
import com.alvator.codex.{CodexCollection, CodexDB}
import com.typesafe.config.Config

import monix.eval.Task

object AmbienceCategory extends ETLNodeCategory:
  lazy val all: List[Builder] = List(
    AddAPIToken,
    AddAPITokenField,
    AddAuditLog,
    AddIdentity,
    AddRole,
    AddUser,
    AuthenticatedUsers,
    CleanAgenda,
    CleanAuditLog,
    CleanETLJobs,
    CleanEventLog,
    CleanMinuteMinder,
    CleanReportPortal,
    CleanRepository,
    CurrentCredentials,
    CurrentRoles,
    CurrentUser,
    CurrentUserEmail,
    CurrentUserExtraFields,
    CurrentUserId,
    DeleteIdentity,
    DeleteRole,
    DeleteUser,
    DisableUser,
    DownloadChainset,
    EnableUser,
    FakeLogin,
    ForcePasswordChange,
    ListIdentities,
    ListPrivileges,
    ListRoles,
    ListUsers,
    LookupColor,
    LookupConstant,
    LookupRegEx,
    LookupTextTemplate,
    Notify,
    PasswordAges,
    ProductionNotify,
    ReadActivityLog,
    ReadAuditLog,
    ReadDatabaseStats,
    ReadEventLog,
    RenameIdentity,
    RenameUser,
    RequirePrivileges,
    RequireRole,
    ResetPassword,
    RestartServers,
    SendToEventBus,
    SetIdentityEmail,
    SetLookupConstant,
    SetUserEmail,
    SetUserExtraFields,
    SetUserRoles,
    TerminateSessions,
    UploadChainSet
  )

  /**
   * Leaves out AuthenticatedUsers, ListIdentities, RestartServers, the Read* log steps and every
   * Clean* step except CleanReportPortal.
   */
  lazy val repertoireSubset: List[Builder] = List(
    AddAPIToken,
    AddAPITokenField,
    AddAuditLog,
    AddIdentity,
    AddRole,
    AddUser,
    CleanReportPortal,
    CurrentCredentials,
    CurrentRoles,
    CurrentUser,
    CurrentUserEmail,
    CurrentUserExtraFields,
    CurrentUserId,
    DeleteIdentity,
    DeleteRole,
    DeleteUser,
    DisableUser,
    DownloadChainset,
    EnableUser,
    FakeLogin,
    ForcePasswordChange,
    ListPrivileges,
    ListRoles,
    ListUsers,
    LookupColor,
    LookupConstant,
    LookupRegEx,
    LookupTextTemplate,
    Notify,
    PasswordAges,
    ProductionNotify,
    RenameIdentity,
    RenameUser,
    RequirePrivileges,
    RequireRole,
    ResetPassword,
    SendToEventBus,
    SetIdentityEmail,
    SetLookupConstant,
    SetUserEmail,
    SetUserExtraFields,
    SetUserRoles,
    TerminateSessions,
    UploadChainSet
  )

  // Full step set when running as Ambience, the reduced subset otherwise
  lazy val availableSteps: List[Builder] =
    // Being lazy, the choice is made once on first use; a later change to ModuleControl is not
    // picked up.
    if Elixir.get[ModuleControl].isAmbience then all else repertoireSubset

  override def definition: ETLStepCategory =
    // Step types are listed in the order of the chosen builder list.
    ETLStepCategory("Category.amb", availableSteps.map(_.stepType))

  override def register(): Unit =
    // Builders are registered in list order, and the i18n bundle is added afterwards.
    availableSteps.foreach(StepBuilderRegistry.register)
    StepBuilderRegistry.addI18N("etl-ambience")

  lazy val userDB = Elixir.get[UserDB]
  lazy val codexDB = Elixir.get[CodexDB]
  lazy val identities =
    // Read from Typesafe Config on first access, so a missing key throws at that point rather than
    // at startup.
    Elixir.get[Config].getString("elixir.identity.user-collection")
  lazy val identityCollectionT: Task[CodexCollection] =
    // Uses the configured collection name, whereas sessions and privileges use fixed names.
    codexDB.getCodexCollection(identities)
  lazy val sessionsCollectionT: Task[CodexCollection] =
    codexDB.getCodexCollection("Sessions")
  lazy val privilegesCollectionT: Task[CodexCollection] =
    codexDB.getCodexCollection("Privileges")
  /**
   * Users and roles come from AdminCollections rather than from codexDB directly.
   */
  lazy val userCollectionT: Task[CodexCollection] = AdminCollections.usersT
  lazy val roleCollectionT: Task[CodexCollection] = AdminCollections.rolesT
