// The scheduler's client script in its plainest form: the page classes its launchers start.
function JSLauncher() {}
function TriggerFrame(triggerId) {}
function CalendarFrame(calendarId) {}
