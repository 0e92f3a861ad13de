// The etl-daemon client script in its plainest form: the page classes its launchers start.
function DaemonLauncher() {}
function ETLDaemonSystemSettingsFrame() {}
