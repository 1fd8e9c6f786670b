// Stand-in for the intro-guide view library (the maker's fork, not served): told when the user dismisses a guide.
package guide.intro.view.listener;

public interface IntroListener {
    void onUserClicked(String materialIntroViewId);
}
