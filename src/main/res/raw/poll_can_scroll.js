// Tells the app, while the page is on screen, whether the pager may take a horizontal swipe:
// true when the page has no horizontal scrolling of its own left to do.
var pollScrollStateTimer = null;

function appCanScroll() {
    var el = document.scrollingElement || document.documentElement;
    var maxX = el.scrollWidth - window.innerWidth;
    return maxX <= 0 || el.scrollLeft <= 0 || el.scrollLeft >= maxX;
}

function beginPollingScrollState() {
    stopPollingScrollState();
    pollScrollStateTimer = setInterval(function () {
        window.javascriptHandler.notifyAppCanScroll(appCanScroll());
    }, 250);
}

function stopPollingScrollState() {
    if (pollScrollStateTimer !== null) {
        clearInterval(pollScrollStateTimer);
        pollScrollStateTimer = null;
    }
}
