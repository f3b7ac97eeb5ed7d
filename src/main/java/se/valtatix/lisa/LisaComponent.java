package se.valtatix.lisa;

import se.valtatix.tdp.Application;

/**
 * Marker interface that adds nothing to Application.ApplicationComponent; lisa components such as
 * LastSpoke implement it.
 */
public interface LisaComponent extends Application.ApplicationComponent {

}
