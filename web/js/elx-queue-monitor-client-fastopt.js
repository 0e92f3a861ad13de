// The queue monitor's client script in its plainest form: the page class its launcher starts.
function QueueMonitor() {}
