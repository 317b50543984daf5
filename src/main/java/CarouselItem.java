/**
 * Shows menu items as a horizontal carousel of images, with the selected image centred and its
 * neighbours on either side, wrapping around the list. handleKey starts a 500 ms slide on a
 * Stopwatch that all instances share. paint draws the eased offset while the countdown runs. Once
 * the countdown has expired and animTicks is non-zero, paint commits the move with nextItem or
 * previousItem. Each item value must be a PixelBuffer.
 */
public class CarouselItem extends MenuBase {
    private static Stopwatch timer;

    private boolean highlight;
    private boolean movingLeft;
    private boolean movingRight;

    public CarouselItem(String title) {
        super(title);
    }

    static {
        timer = new Stopwatch();
    }

    public void setHighlight(boolean highlight) {
        this.highlight = highlight;
    }

    public int getContentWidth() {
        // Shifting by 0 leaves fontSize unchanged, so the width loses one font size and the height
        // loses two.
        return manager.menuWidth - (fontSize << 0);
    }

    public int getContentHeight() {
        return manager.menuHeight - (fontSize << 1);
    }

    protected void paint(PixelBuffer canvas) {
        if (animTicks == 0 || !timer.isExpired()) {
            int slideOffset;

            canvas.fill(Palette.colors[2]);
            int highlightColor = Palette.colors[56];
            // Indices wrap around the list. With 3 items and selection 0, prev is 2, next is 1,
            // far-left is 1 and far-right is 2, so with few items the same image can appear twice.
            int prevIdx = selectedIndex == 0 ? itemCount - 1 : selectedIndex - 1;
            int nextIdx = selectedIndex == itemCount - 1 ? 0 : selectedIndex + 1;
            int farLeftIdx = prevIdx == 0 ? itemCount - 1 : prevIdx - 1;
            int farRightIdx = nextIdx == itemCount - 1 ? 0 : nextIdx + 1;
            PixelBuffer centerImg = (PixelBuffer) items[selectedIndex].value;
            PixelBuffer nextImg = (PixelBuffer) items[nextIdx].value;
            PixelBuffer prevImg = (PixelBuffer) items[prevIdx].value;
            slideOffset = 0;
            // elapsed runs from 0 to 500 as the countdown drains. The slide distance is one image
            // width plus the 2-pixel gap. It is negative for a left move, so the next image
            // travels to the centre.
            int elapsed = 500 - (int) timer.remainingTime();
            if (movingLeft) {
                slideOffset = -manager.easeOffset(false, centerImg.width + 2, elapsed, 500);
            }
            if (movingRight) {
                slideOffset = manager.easeOffset(false, prevImg.width + 2, elapsed, 500);
            }

            // Subtraction binds tighter than the shift, so this is (canvas width - image width) /
            // 2.
            int activeX = canvas.width - centerImg.width >> 1;
            int activeY = canvas.height - centerImg.height >> 1;
            activeX += slideOffset;
            canvas.drawImage(activeX, activeY, centerImg);
            if (highlight) {
                canvas.drawRect(activeX, activeY, centerImg.width, centerImg.height, highlightColor);
            }

            int prevX = activeX - (prevImg.width + 2);
            int prevY = canvas.height - prevImg.height >> 1;
            // The previous image is drawn only while some part of it is still left of the canvas's
            // right edge.
            if (prevX + prevImg.width > 0) {
                canvas.drawImage(prevX, prevY, prevImg);
                if (highlight) {
                    canvas.drawRect(prevX, prevY, prevImg.width, prevImg.height, highlightColor);
                }
            } else {
                // Previous item has scrolled off the left edge; wrap the one after next in on the right
                PixelBuffer farRightImg = (PixelBuffer) items[farRightIdx].value;
                int farRightX = activeX + (centerImg.width + 2) + (nextImg.width + 2);
                int farRightY = canvas.height - farRightImg.height >> 1;
                canvas.drawImage(farRightX, farRightY, farRightImg);
                if (highlight) {
                    canvas.drawRect(farRightX, farRightY, farRightImg.width, farRightImg.height, highlightColor);
                }
            }

            int nextX = activeX + (centerImg.width + 2);
            int nextY = canvas.height - nextImg.height >> 1;
            if (nextX < canvas.width) {
                canvas.drawImage(nextX, nextY, nextImg);
                if (highlight) {
                    canvas.drawRect(nextX, nextY, nextImg.width, nextImg.height, highlightColor);
                }
            } else {
                // Next item has scrolled off the right edge; wrap the one before previous in on the left
                PixelBuffer farLeftImg = (PixelBuffer) items[farLeftIdx].value;
                int farLeftX = activeX - (prevImg.width + 2) - (farLeftImg.width + 2);
                int farLeftY = canvas.height - farLeftImg.height >> 1;
                canvas.drawImage(farLeftX, farLeftY, farLeftImg);
                if (highlight) {
                    canvas.drawRect(farLeftX, farLeftY, farLeftImg.width, farLeftImg.height, highlightColor);
                }
            }

            // The 1-based page numbers and the title appear only at rest, not during a slide.
            if (animTicks == 0 && !movingLeft && !movingRight) {
                drawTextBox(canvas, canvas.width - fontSize >> 1, canvas.height - fontSize, fontSize, String.valueOf(selectedIndex + 1));
                drawTextBox(canvas, 0, canvas.height - fontSize, fontSize, String.valueOf(prevIdx + 1));
                drawTextBox(canvas, canvas.width - fontSize, canvas.height - fontSize, fontSize, String.valueOf(nextIdx + 1));
                font.color = Palette.colors[54];
                font.drawString(canvas, canvas.width >> 1, fontSize >> 1, 1, items[selectedIndex].label);
            }
        } else {
            // Clearing both flags lets handleKey accept navigation again.
            if (movingLeft || movingRight) {
                if (movingLeft) nextItem();
                if (movingRight) previousItem();
                movingRight = false;
                movingLeft = false;
                animTicks = -1;
            }
        }
    }

    /**
     * Keys are ignored while a slide runs or the list is empty. Action 5 returns true. Actions 4
     * and 3 start a left or right slide but still return false, as does any other action.
     */
    protected boolean handleKey(int keyCode) {
        int action;

        if (itemCount > 0 && !movingLeft && !movingRight) {
            action = navigateKey(keyCode);
            if (action == 5) {
                return true;
            } else if (action == 4) {
                movingLeft = true;
                timer.startCountdown(500);
            } else if (action == 3) {
                movingRight = true;
                timer.startCountdown(500);
            }
        }
        return false;
    }
}
