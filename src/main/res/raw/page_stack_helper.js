// Paged pages: a vertical fling moves the page stack by one screen (true = next, false = previous).
var PageStackHelper = {
    animateToScroll: function (forward) {
        window.scrollBy({ top: (forward ? 1 : -1) * window.innerHeight, behavior: 'smooth' });
    }
};
