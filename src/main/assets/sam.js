// Callback of the subscriber check (JSONP): only an active subscriber passes.
function gSP_local_callback(answer) {
    if (answer && answer.subscriber === true && answer.status === 'active') {
        Android.PassSAMCheck();
    }
}
