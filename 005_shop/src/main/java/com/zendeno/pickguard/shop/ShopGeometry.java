/*
 * Pure geometry helpers for finding what a player is looking at. One turns a yaw/pitch pair into a
 * unit view vector. The other clips a ray against an axis-aligned box that stands on its base
 * point, and returns the entry distance or -1.
 */
package com.zendeno.pickguard.shop;

/** 순수 기하 함수 (테스트 가능). */
public final class ShopGeometry {

    /** 시선 단위 벡터. yaw/pitch 는 degree (Bukkit 관례). */
    public static double[] directionVector(float yawDegrees, float pitchDegrees) {
        // Worked example: yaw 0 and pitch 0 give (0, 0, 1), facing +z. Yaw 90 gives about (-1, 0,
        // 0). Pitch 90 gives (0, -1, 0), so a positive pitch points down.
        double yaw = Math.toRadians(yawDegrees);
        double pitch = Math.toRadians(pitchDegrees);
        double cosPitch = Math.cos(pitch);
        return new double[] {
                -cosPitch * Math.sin(yaw),
                -Math.sin(pitch),
                cosPitch * Math.cos(yaw)
        };
    }

    /**
     * 광선(시작 o, 방향 d) 과 표시/히트 AABB 교차. 방향은 내부에서 정규화한다.
     * 반환: 교차 거리(t>=0), 없으면 -1.
     */
    public static double rayBoxDistance(double ox, double oy, double oz,
            double[] d, double cx, double cy, double cz,
            double halfWidth, double height, double maxDistance) {
        // A zero-length direction cannot be normalized, so it counts as a miss.
        double len = Math.sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]);
        if (len < 1.0E-9) {
            return -1.0;
        }
        double dx = d[0] / len;
        double dy = d[1] / len;
        double dz = d[2] / len;

        // The box's bottom face sits at cy, not centred on it, and the box reaches halfWidth
        // either side in x and z.
        double[] min = {cx - halfWidth, cy, cz - halfWidth};
        double[] max = {cx + halfWidth, cy + height, cz + halfWidth};
        double origin[] = {ox, oy, oz};
        double dir[] = {dx, dy, dz};

        // In this slab test, tMin starts at 0 so hits behind the origin are ignored, and tMax
        // starts at maxDistance to cap the range. An origin inside the box returns 0.
        double tMin = 0;
        double tMax = maxDistance;
        for (int i = 0; i < 3; i++) {
            // A ray parallel to this axis never crosses its slabs, so it can hit only if the
            // origin already lies between them.
            if (Math.abs(dir[i]) < 1.0E-9) {
                if (origin[i] < min[i] || origin[i] > max[i]) {
                    return -1.0;
                }
            } else {
                double t1 = (min[i] - origin[i]) / dir[i];
                double t2 = (max[i] - origin[i]) / dir[i];
                if (t1 > t2) {
                    double t = t1;
                    t1 = t2;
                    t2 = t;
                }
                tMin = Math.max(tMin, t1);
                tMax = Math.min(tMax, t2);
                // An empty overlap of the per-axis intervals means the ray misses the box.
                if (tMin > tMax) {
                    return -1.0;
                }
            }
        }
        return tMin;
    }
}
