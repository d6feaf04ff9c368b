// Replaces the page's HTML5 <video> elements by the app's native player: each video is announced
// with videoDefinition(encodedSrc, id, x, y), and a tap on its place asks the app to play it there.
(function () {
    function replaceVideos() {
        var videos = document.getElementsByTagName('video');
        for (var i = videos.length - 1; i >= 0; i--) {
            var video = videos[i];
            var src = video.getAttribute('src') || (video.querySelector('source') || {}).src;
            if (!src) {
                continue;
            }
            var id = video.id || ('html5video' + i);
            var rect = video.getBoundingClientRect();
            var holder = document.createElement('div');
            holder.id = id;
            holder.style.width = rect.width + 'px';
            holder.style.height = rect.height + 'px';
            holder.style.background = '#000';
            video.parentNode.replaceChild(holder, video);
            window.javascriptHandler.videoDefinition(encodeURIComponent(src), id,
                    String(Math.round(rect.left + window.scrollX)), String(Math.round(rect.top + window.scrollY)));
            holder.addEventListener('click', function (event) {
                var r = event.currentTarget.getBoundingClientRect();
                window.javascriptHandler.playVideo(event.currentTarget.id,
                        String(Math.round(r.left + window.scrollX)), String(Math.round(r.top + window.scrollY)),
                        String(Math.round(r.width)), String(Math.round(r.height)));
            });
        }
    }
    if (document.readyState === 'loading') {
        document.addEventListener('DOMContentLoaded', replaceVideos);
    } else {
        replaceVideos();
    }
})();
