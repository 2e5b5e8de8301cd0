/*
 * Mutable three-part float vector. The two-argument constructor sets z to 0. set, copyFrom and add
 * change the receiver in place rather than returning a new vector.
 */
package app.map;

public final class Vec3 {
    public float x, y, z;

    public Vec3() {
        this.x = 0;
        this.y = 0;
        this.z = 0;
    }

    public Vec3(float in_x, float in_y) {
        this.x = in_x;
        this.y = in_y;
        this.z = 0;
    }

    public final void set(float in_x, float in_y, float in_z) {
        this.x = in_x;
        this.y = in_y;
        this.z = in_z;
    }

    public final void copyFrom(Vec3 vec) {
        this.x = vec.x;
        this.y = vec.y;
        this.z = vec.z;
    }

    public final void add(Vec3 vec) {
        this.x += vec.x;
        this.y += vec.y;
        this.z += vec.z;
    }
}
