// Scripts of the post pages.

// Replaces the content of the element with the given id (a post's social footer).
function updateUI(id, html) {
    var element = document.getElementById(id);
    if (element) {
        element.innerHTML = html;
    }
}
