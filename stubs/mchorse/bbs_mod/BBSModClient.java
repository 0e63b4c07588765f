// Stand-in for the BBS mod's BBSModClient (another mod, not served here): its managers say on the
// console what they are asked to do.
package mchorse.bbs_mod;

public class BBSModClient {
    private static final Manager MODELS = new Manager("models");
    private static final Manager TEXTURES = new Manager("textures");
    private static final Manager SOUNDS = new Manager("sounds");

    public static Manager getModels() { return MODELS; }

    public static Manager getTextures() { return TEXTURES; }

    public static Manager getSounds() { return SOUNDS; }

    public static class Manager {
        private final String name;

        Manager(String name) {
            this.name = name;
        }

        public void reload() { say("reload"); }

        public void delete() { say("delete"); }

        public void deleteSounds() { say("deleteSounds"); }

        private void say(String what) {
            System.out.println("[BBS] " + name + "." + what + "()");
        }
    }
}
