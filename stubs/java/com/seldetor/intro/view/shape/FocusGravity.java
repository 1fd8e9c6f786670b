// Stand-in for the intro-guide view library (not served): where in the target the spotlight is centred.
package com.seldetor.intro.view.shape;

public enum FocusGravity {
    CENTER
}
