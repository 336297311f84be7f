package com.lannelix.invites_lib;

import java.util.EmptyStackException;
import java.util.Stack;

/**
 * EMViewStack provides a space to hold the order of view elements and a means to switch through views
 */
public class EMViewStack {

    /**
     * stack - stores the history of the view elements
     */
    Stack<EMView> stack = null;

    /**
     * activity - reference to the current shown activity
     */
    EMInviteActivity activity = null;

    /**
     * EMViewStack - class constructor
     * @param activity current shown activity
     */
    public EMViewStack(EMInviteActivity activity){
        stack = new Stack<EMView>();

        this.activity = activity;
    }

    /**
     * push - push a new view into the stack
     * @param obj new view
     */
    public void push(EMView obj){
        stack.push(obj);
    } // end push

    /**
     * getCurrentView - get reference to current view
     * @return current view, or null if the stack is empty
     */
    public EMView getCurrentView(){
        EMView view = null;

        try{
            view = stack.peek();
        }
        catch(EmptyStackException e){
        }

        return view;
    } // end getCurrentView

    /**
     * popToBack - remove the current view and return the one beneath it
     * @return new view
     */
    public EMView popToBack(){
        EMView view = null;

        try{
            // Popping a null entry means the stack can't be trusted, so it is emptied and null is
            // returned. On an empty stack, pop throws and null is returned too.
            view = stack.pop();
            if(view == null){
                clearStack();

            }
            else{
                // The new top is returned, not the popped view. Popping the last view gives null.
                view = getCurrentView();
            }
        }
        catch(EmptyStackException e){
        }
        return view;
    }

    /**
     * popToRoot - go all the way back to the root view element
     * @return last view after making a back
     */
    public EMView popToRoot(){
        EMView view = null;
        try{
            if(stack.empty()){
                return null;
            }

            // Everything above the bottom entry is dropped. The bottom is the first view pushed.
            while(stack.size() > 1) {
                stack.pop();
            }
            view = getCurrentView();
            if(view == null){
                clearStack();

            }
            else{
                // The bottom view must be an EMRootView. Otherwise the whole stack is cleared and
                // the caller gets null.
                if( !(view instanceof EMRootView)){
                    clearStack();
                    view = null;
                }
            }
        }
        catch(EmptyStackException e){
            view = null;
        }

        return view;
    } // end popToRoot

    /**
     * clearStack - clear the view stack once and for all
     */
    private void clearStack(){
        try {
            while (!stack.empty()) {
                stack.pop();
            }
        } catch(EmptyStackException e){
        }
    }
}
