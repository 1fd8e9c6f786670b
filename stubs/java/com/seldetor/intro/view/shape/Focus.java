// Stand-in for the intro-guide view library (not served): spotlight size; MINIMUM fits the target's smaller side.
package com.seldetor.intro.view.shape;

public enum Focus {
    MINIMUM
}
