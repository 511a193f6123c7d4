package app.widget;

import android.animation.Animator;
import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

import kh.ipay.mobile.R;
import kh.ipay.mobile.models.share.Contact;

/**
 * Drives horizontal swipes on RecyclerView rows through a touch listener. The row's front view
 * follows the finger after a 50 px dead zone, and one side's reveal view is shown beneath it. On
 * release the front view either slides a full width off or returns.
 */
public class SwipeController
{
    /**
     * Callback consulted when a swipe animation ends.
     *
     * @param <T> The datatype.
     */
    public interface SwipeCallback<T>
    {
        /**
         * Called when a right swipe animation ends; return true to move the item back to its origin.
         */
        boolean canSwipeRight(T item);

        /**
         * Called when a left swipe animation ends; return true to move the item back to its origin.
         */
        boolean canSwipeLeft(T item);
    }

    /**
     * RecyclerView view holder that provides access to different revealed
     * views. We'll use the tag field to indicate the view.
     * <p>
     * front - The front view which is your item already underneath.
     * reveal-left - The view that will reveal underneath when swiping left on the front view
     * reveal-right - The view that will reveal underneath when swiping right on the front view
     */
    public static abstract class SwipeViewHolder<T> extends RecyclerView.ViewHolder
    {
        /**
         * Resolved once from the row layout in the constructor. item is not set here;
         * showRequestAction and showInviteAction cast it to Contact.
         */
        public View frontView;
        public View leftRevealView;
        public View rightRevealView;
        public TextView leftText;
        public TextView rightText;
        public T item;

        public SwipeViewHolder(View view) {
            super(view);
            // The row's root view must be a ViewGroup, or this cast throws.
            ViewGroup group = (ViewGroup) view;

            // These are null when the layout lacks the ids. The show action methods call setText
            // on them without checking, so swipeable layouts need both.
            leftText = (TextView) group.findViewById(R.id.tvLeft);
            rightText = (TextView) group.findViewById(R.id.tvRight);

            // the front view sits above all other views in a z-index, this is your
            // row item layout.
            frontView = group.findViewWithTag("front");

            leftRevealView = group.findViewWithTag("reveal-left");

            // This can be null if you only support swiping in one direction.
            rightRevealView = group.findViewWithTag("reveal-right");

            int childCount = group.getChildCount();

            // In case you did not specify a front view with a tag, i.e. "front", we will
            // use the top most view as our default.
            if (frontView == null)
            {
                if (childCount < 1)
                    throw new RuntimeException("You must provide a view with tag='front'");

                // The last child draws on top, so it is taken as the front.
                frontView = group.getChildAt(childCount - 1);
            }

            // In case you did not specify revealed views on left or right, we'll use the view below
            // the front.
            if (leftRevealView == null || rightRevealView == null)
            {
                // In the positional fallback, the child under the front becomes the left reveal
                // only when neither tag was found. The child under that becomes the right reveal
                // if it exists. A tagged right view with no tagged left leaves the left reveal
                // null.
                if (childCount < 2)
                    throw new RuntimeException("You must provide at least one reveal view.");

                if (leftRevealView == null && rightRevealView == null)
                    leftRevealView = group.getChildAt(childCount - 2);

                if (rightRevealView == null && childCount - 3 > -1)
                    rightRevealView = group.getChildAt(childCount - 3);
            }
        }


        public T getItem()
        {
            return item;
        }

        public View getFrontView()
        {
            return frontView;
        }

        public TextView getLeftText()
        {
            return leftText;
        }

        public TextView getRightText()
        {
            return rightText;
        }

        public View getLeftRevealView()
        {
            return leftRevealView;
        }

        public View getRightRevealView()
        {
            return rightRevealView;
        }
    }

    /**
     * Constant indicating an invalid pointer.
     */
    private final static int INVALID_POINTER = -1;

    /**
     * The active pointer. Either the first touch or the first touch since
     * after the pointer went up.
     */
    private int activePointerId = INVALID_POINTER;

    /**
     * Stores which views are currently animating.
     */
    private Set<View> animatingViews = new HashSet<>();

    /**
     * Queue of pending actions to run once the current interaction is finished.
     */
    private Queue<Integer> pendingActions = new LinkedList<>();

    /**
     * The origin X position of our touch.
     */
    private float downX;

    /**
     * The origin Y position of our touch.
     */
    private float downY;

    /**
     * The X up position of our touch
     */
    private float upX;

    /**
     * The Y up position of our touch
     */
    private float upY;

    /**
     * The item we're swiping on.
     */
    private View touchedView;

    /**
     * The views of the item we're swiping on.
     */
    private View frontView;
    private View leftRevealView;
    private View rightRevealView;
    private TextView leftText;
    private TextView rightText;

    private SwipeViewHolder viewHolder;

    /**
     * The original x position.
     */
    private float originalX;

    /**
     * The width of the front view.
     */
    private float width;

    /**
     * The active x position.
     */
    private float translationX;

    /**
     * The callback asked at the end of a swipe whether to move the item back.
     */
    private SwipeCallback callback;

    /**
     * The RecyclerView.
     */
    private RecyclerView recyclerView;

    /**
     * The context.
     */
    private Context context;

    /**
     * Construct this controller
     *
     * @param recyclerView - the RecyclerView.
     * @param callback     - the callback asked at the end of a swipe.
     */
    public SwipeController(Context context, RecyclerView recyclerView, SwipeCallback callback)
    {
        this.context = context;
        this.recyclerView = recyclerView;
        this.callback = callback;

        // setup a touch listener
        setupTouchListener();
    }

    /**
     * Animates the selected item back to the origin X position.
     */
    private void animateToOrigin()
    {
        // Skipped when the last touch down bound no front view.
        if (frontView == null)
            return;

        // make sure we know which view we're animating, since the touched view
        // may have changed by the time the animation ends.
        final View touched = touchedView;

        // The target is read now, not when the animation ends. Callers must therefore run this
        // before resetState clears originalX.
        frontView.animate()
                .setDuration(500)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setListener(new Animator.AnimatorListener()
                {
                    @Override
                    public void onAnimationStart(Animator animation)
                    {
                        // track when the view starts to animate
                        animatingViews.add(touched);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        // track when the animation ends

                        animatingViews.remove(touched);

                        // run the next action, if there is a pending one
                        runNextAction();
                    }

                    // Only a completed animation drains the queue; a cancelled one leaves pending
                    // actions waiting.
                    @Override
                    public void onAnimationCancel(Animator animation)
                    {
                        // stop tracking the view on cancellation
                        animatingViews.remove(touched);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation)
                    {
                        animatingViews.add(touched);
                    }
                })
                .x(originalX);
    }

    /**
     * Animates the given front view back to the given x, keeping the current row bound.
     */
    private void animateToOrigin(View front, View touched, float origin)
    {
        View currentFront = frontView;
        View currentTouched = touchedView;
        float currentOrigin = originalX;
        frontView = front;
        touchedView = touched;
        originalX = origin;
        animateToOrigin();
        frontView = currentFront;
        touchedView = currentTouched;
        originalX = currentOrigin;
    }

    /**
     * Signifies that we're about to start a swipe, each swipe should considered
     * a new interaction.
     *
     * @param x - the hit X.
     * @param y - the hit Y.
     */
    private void beginSwipe(float x, float y)
    {
        // find the child view that we're touching
        touchedView = recyclerView.findChildViewUnder(x, y);

        // if we're not touching a view, do nothing
        if (touchedView == null)
        {
            // Clearing frontView makes canSwipe, finishSwipe and the animate methods ignore the
            // whole gesture.
            frontView = null;
            return;
        }

        // if we're touching a view that's animating, ignore it
        if (animatingViews.contains(touchedView))
        {
            // A row that is still sliding cannot be grabbed until its animation ends or is
            // cancelled.
            frontView = null;
            return;
        }

        // get a reference to our view
        SwipeViewHolder holder = (SwipeViewHolder) recyclerView.getChildViewHolder(touchedView);

        // remember our original X position and where our touch started
        bindViewHolder(holder);

        Log.e("End", "END");
    }

    /**
     * Finishes the current swipe interaction.
     */
    private void finishSwipe()
    {
        // nothing to finish
        if (frontView == null)
            return;

        // check for a swipe to the right
        if (translationX > originalX + (width / 5))
        {
            // The threshold is a fifth of the width from the origin. With origin 0 and width 1080,
            // beyond 216 slides off right, below -216 slides off left, and anything between
            // returns. translationX stays 0 when no move passed the dead zone, so a tap always
            // returns to the origin.
            animateSwipeRight();
        }
        // check for a swipe to the left
        else if (translationX < originalX - (width / 5))
        {
            animateSwipeLeft();
        }
        // animate back
        else
        {
            animateToOrigin();
        }

        // This must follow the animate calls above, which read originalX and width when they
        // start.
        resetState();
    }

    private void showRequestAction() {
        // The bound item must be a Contact, or this cast throws.
        Contact contact = ((Contact) viewHolder.getItem());
        if (contact.status) {
            rightText.setText(context.getString(R.string.request_money));
            leftRevealView.setBackgroundColor(context.getResources().getColor(R.color.light_blue));
        }

        if (rightRevealView != null) {
            rightRevealView.setVisibility(View.GONE);
        }

        // An inactive contact gets no left reveal, and the right one is hidden as well, so nothing
        // shows below the front view.
        if (leftRevealView != null) {
            leftRevealView.setVisibility(contact.status ? View.VISIBLE : View.GONE);
        }
    }

    private void showInviteAction() {
        Contact contact = ((Contact) viewHolder.getItem());
        // Three states: active without swipeAndPay, active with it, and inactive. Each sets the
        // left text and the right reveal colour.
        if (contact.status && !contact.swipeAndPay) {
            rightRevealView.setBackgroundColor(context.getResources().getColor(R.color.light_red));
            leftText.setText(context.getString(R.string.not_allow_recipient));
        } else if (contact.status) {
            leftText.setText(context.getString(R.string.fund_transfer));
            rightRevealView.setBackgroundColor(context.getResources().getColor(R.color.ft_colour));
        } else {
            rightRevealView.setBackgroundColor(context.getResources().getColor(R.color.invite_color));
            leftText.setText(context.getString(R.string.invite));
        }

        if (leftRevealView != null) {
            leftRevealView.setVisibility(View.GONE);
        }

        if (rightRevealView != null) {
            rightRevealView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * @param translation - the horizontal distance moved.
     * @return whether a reveal view exists for that direction and the distance is past the threshold.
     */
    private boolean canSwipe(float translation)
    {
        // cant swipe if we're not swiping a view
        if (frontView == null)
            return false;

        // can't swipe right if we don't have a right reveal view.
        if (translation > 0)
            return rightRevealView != null && Math.abs(translation) > 50;
            // can't swipe left if we don't have a left reveal view.
        else
            return leftRevealView != null && Math.abs(translation) > 50;
    }

    /**
     * Animates the view to the left off screen.
     */
    private void animateSwipeLeft()
    {
        if (frontView == null)
            return;

        // the row, its item and its origin as they are when this animation starts
        final SwipeViewHolder holder = viewHolder;
        final View front = frontView;
        final float origin = originalX;

        // make sure we know which view we're animating, since the touched view
        // may have changed by the time the animation ends.
        final View touched = touchedView;

        frontView
                .animate()
                .setDuration(300)
                .setInterpolator(new AccelerateInterpolator())
                .setListener(new Animator.AnimatorListener()
                {
                    @Override
                    public void onAnimationStart(Animator animation)
                    {
                        // track when the view starts to animate
                        animatingViews.add(touched);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        // track when the view stops animating
                        animatingViews.remove(touched);

                        // ask the callback whether to move the item back
                        if (callback.canSwipeLeft(holder.getItem()))
                            animateToOrigin(front, touched, origin);
                        else
                            // run the next action, if there is a pending one
                            runNextAction();

                    }

                    @Override
                    public void onAnimationCancel(Animator animation)
                    {
                        // stop tracking the view on cancellation
                        animatingViews.remove(touched);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation)
                    {
                        animatingViews.add(touched);
                    }
                })
                .x(originalX - width);
    }

    /**
     * Animates the view to the right off screen.
     */
    private void animateSwipeRight()
    {
        if (frontView == null)
            return;

        // the row, its item and its origin as they are when this animation starts
        final SwipeViewHolder holder = viewHolder;
        final View front = frontView;
        final float origin = originalX;

        // make sure we know which view we're animating, since the touched view
        // may have changed by the time the animation ends.
        final View touched = touchedView;

        frontView
                .animate()
                .setDuration(300)
                .setInterpolator(new AccelerateInterpolator())
                .setListener(new Animator.AnimatorListener()
                {
                    @Override
                    public void onAnimationStart(Animator animation)
                    {
                        // track when the view starts to animate
                        animatingViews.add(touched);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        // track when the view stops animating
                        animatingViews.remove(touched);

                        // ask the callback whether to move the item back
                        if (callback.canSwipeRight(holder.getItem()))
                            animateToOrigin(front, touched, origin);
                        else
                            // run the next action, if there is a pending one
                            runNextAction();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation)
                    {
                        // stop tracking the view on cancellation
                        animatingViews.remove(touched);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation)
                    {
                        animatingViews.add(touched);
                    }
                })
                .x(originalX + width);
    }

    /**
     * Runs the next pending action if one exists.
     */
    private void runNextAction()
    {
        final Integer swipeRef = pendingActions.poll();
        if (swipeRef != null)
        {
            // Queued values encode side and position: the sign picks the side and the magnitude is
            // position plus one, so position 0 never encodes as 0. For example, -3 runs the left
            // action at position 2, and 1 runs the right action at position 0.
            final int position = Math.abs(swipeRef) - 1;

            if (swipeRef < 0)
                triggerLeftAction(position);
            else
                triggerRightAction(position);
        }
    }

    /**
     * Reset the state of this controller, should be called at the
     * end of each swipe interaction.
     */
    private void resetState()
    {
        // frontView and the holder stay bound; only the gesture measurements are cleared. The
        // trigger methods bind their own row, and running animations keep their start values.
        originalX = 0;
        width = 0;
        translationX = 0;
        downX = 0;
        downY = 0;
        upX = 0;
        upY = 0;
    }

    /**
     * This method sets up our touch listeners on the RecyclerView
     */
    private void setupTouchListener()
    {
        recyclerView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Masking strips the pointer index so that secondary-pointer events match the
                // cases below.
                switch (event.getAction() & MotionEvent.ACTION_MASK)
                {
                    case MotionEvent.ACTION_DOWN:
                    {
                        Log.e("Start", "START");
                        activePointerId = event.getPointerId(0);
                        downX = event.getX(activePointerId);
                        downY = event.getY(activePointerId);

                        beginSwipe(downX, downY);
                        break;
                    }
                    case MotionEvent.ACTION_MOVE:
                    {

                            // find the index of the active pointer and fetch its position
                            final int pointerIndex = event.findPointerIndex(activePointerId);
                            // The stored pointer id is mapped to this event's index, which shifts
                            // as other fingers go down and up. A drag of 50 raw pixels or less, or
                            // one towards a side without a reveal view, returns early and puts
                            // translationX back at the origin, so letting go there returns the row.
                            final float currX = event.getX(pointerIndex);

                            // calculate the distance moved
                            float dx = currX - downX;

                            // only swipe past the threshold and when a reveal view exists
                            if (!canSwipe(dx)) {
                                translationX = originalX;
                                return false;
                            }

                            // Move the frontView
                            translationX = originalX + dx;
                            // Removes the 50 px dead zone so the row starts moving from its
                            // origin: a 120 px drag moves it 70 px. canSwipe returns false when no
                            // front view is bound, which guards the setX below.
                            translationX +=  dx > 0 ? -50 : 50;
                            // The side is chosen by comparing translationX with 0, not with
                            // originalX: right of zero shows the invite action, otherwise the
                            // request action.
                            frontView.setX(translationX);

                            // Change reveal view
                            if (translationX > 0) showInviteAction();
                            else showRequestAction();

                        break;
                    }

                    case MotionEvent.ACTION_POINTER_UP:
                    {
                        // Extracts the index of the lifting pointer, for example 1 when the second
                        // finger lifts.
                        final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
                                >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                        final int pointerId = event.getPointerId(pointerIndex);

                        // check if our active pointer went up
                        if (pointerId == activePointerId)
                        {
                            // Pick a new pointer to pick up the slack.
                            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                            // Hands over to index 1 when index 0 lifted, otherwise to index 0.
                            activePointerId = event.getPointerId(newPointerIndex);
                        }

                        break;
                    }
                    // There is no break: an up event falls through, so it also resets the pointer
                    // and finishes the swipe like a cancel.
                    case MotionEvent.ACTION_UP:
                    {
                        upX = event.getX();
                        upY = event.getY();
                    }
                    case MotionEvent.ACTION_CANCEL:
                    {
                        // reset the active pointer
                        activePointerId = INVALID_POINTER;

                        // finish our swipe
                        finishSwipe();
                        break;
                    }
                }

                // Never consumes events, so the RecyclerView still scrolls and handles clicks
                // alongside the swipe.
                return false;
            }
        });
    }

    private void bindViewHolder(SwipeViewHolder holder)
    {
        this.viewHolder = holder;

        this.frontView = viewHolder.getFrontView();
        this.leftRevealView = viewHolder.getLeftRevealView();
        this.leftText = viewHolder.getLeftText();
        this.rightText = viewHolder.getRightText();
        this.rightRevealView = viewHolder.getRightRevealView();

        // Captured at touch down as the baseline for the move, the release threshold and the
        // animation targets.
        originalX = frontView.getX();
        width = frontView.getWidth();
    }

    /**
     * Shows the left side action and animates the item to the left.
     *
     * @param position - the position in the data set.
     */
    public void triggerLeftAction(int position)
    {
        // The row at the position is bound first, because showRequestAction reads
        // viewHolder directly.
        if (!bindPosition(position))
            return;
        showRequestAction();
        animateSwipeLeft();
    }

    /**
     * Shows the right side action and animates the item to the right.
     *
     * @param position - the position in the data set.
     */
    public void triggerRightAction(int position)
    {
        if (!bindPosition(position))
            return;
        showInviteAction();
        animateSwipeRight();
    }

    private boolean bindPosition(int position)
    {
        SwipeViewHolder holder = (SwipeViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
        if (holder == null)
            return false;
        touchedView = holder.itemView;
        bindViewHolder(holder);
        return true;
    }
}
