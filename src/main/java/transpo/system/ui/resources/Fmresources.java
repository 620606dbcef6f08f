package transpo.system.ui.resources;

/** Ressources de l'interface ; ses appelants ne font que la créer. */
public class Fmresources {
}
