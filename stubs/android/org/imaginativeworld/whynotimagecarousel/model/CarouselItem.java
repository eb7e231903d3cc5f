// Stand-in for the image carousel library's item, which no registry here serves: an image url and
// its caption.
package org.imaginativeworld.whynotimagecarousel.model;

public class CarouselItem {
    private final String imageUrl;
    private final String caption;

    public CarouselItem(String imageUrl, String caption) {
        this.imageUrl = imageUrl;
        this.caption = caption;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getCaption() {
        return caption;
    }
}
