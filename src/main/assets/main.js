// Behaviour of the app's pages (on jQuery): card taps, search, save for later and the masthead
// carousel, calling back into the app through the Android object that the page's fragment adds.
$(function () {
    $(document).on('click', '.card[id]', function () {
        var card = $(this);
        var id = card.attr('id');
        if (card.attr('data-type') === 'youtube') {
            Android.ViewYouTubeVideo(id, card.attr('data-youtube'));
        } else if (card.attr('data-type') === 'event') {
            Android.AddToCalendar(id, JSON.stringify(eventinfo[id]));
        } else {
            Android.ViewCMSAsset(id);
        }
    });

    $('#search-run').on('click', function (e) {
        e.preventDefault();
        Android.RunSearch($('#search-field').val());
    });
    $('#search-field').on('keydown', function (e) {
        if (e.which === 13) {
            e.preventDefault();
            Android.RunSearch($(this).val());
        }
    });

    $('.save-for-later').on('click', function () {
        Android.ToggleSaveForLater();
        $(this).find('.saved, .not-saved').toggle();
    });

    if (typeof mastheadcarousel !== 'undefined' && mastheadcarousel.length > 1) {
        var index = 0;
        var controls = $('.mastheadcontrols');
        var setText = function (name, text) {
            var element = $('.' + name);
            if (!element.length) {
                element = $('<div class="' + name + '"></div>').appendTo('.mastheadinnerwrap');
            }
            element.html(text || '');
        };
        var show = function (step) {
            index = (index + step + mastheadcarousel.length) % mastheadcarousel.length;
            var image = mastheadcarousel[index];
            $('.masthead img').attr('src', image.imageurl);
            $('.imagecaptionteaser').remove();
            setText('imagecaption', image.caption);
            setText('imagebyline', image.byline);
            controls.find('.count').text((index + 1) + ' / ' + mastheadcarousel.length);
        };
        controls.append('<a href="#" class="prev">&larr;</a> <span class="count"></span> <a href="#" class="next">&rarr;</a>');
        controls.on('click', 'a', function (e) {
            e.preventDefault();
            show($(this).hasClass('next') ? 1 : -1);
        });
        controls.find('.count').text('1 / ' + mastheadcarousel.length);
    }
});
