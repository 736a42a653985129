/*
 * Mutable two-component float vector whose operations change it in place and return it for
 * chaining; distance, dot and toString leave it unchanged.
 */
package common;

public final class Vector2
{
    public float x, y;

    public Vector2()
    {
    }

    public Vector2(float x, float y)
    {
        this.x = x;
        this.y = y;
    }

    public Vector2 normalize()
    {
        float sql = x * x + y * y;

        // Unit and zero vectors are returned untouched, which also avoids dividing by zero;
        // otherwise (3, 4) is scaled by 1/5 to (0.6, 0.8).
        if (sql == 1f || sql == 0f)
        {
            return this;
        }

        sql = (float)(1.0 / Math.sqrt(sql));
        x *= sql;
        y *= sql;

        return this;
    }

    public Vector2 scale(float scale)
    {
        x *= scale;
        y *= scale;

        return this;
    }

    public Vector2 set(float x, float y)
    {
        this.x = x;
        this.y = y;

        return this;
    }

    public Vector2 copy(Vector2 vector)
    {
        x = vector.x;
        y = vector.y;

        return this;
    }

    public Vector2 add(Vector2 vector)
    {
        x += vector.x;
        y += vector.y;

        return this;
    }

    public Vector2 subtract(Vector2 vector)
    {
        x -= vector.x;
        y -= vector.y;

        return this;
    }

    public float distance(Vector2 vector)
    {
        // Differences are squared in double before the square root.
        double dx = x - vector.x;
        double dy = y - vector.y;

        return (float)Math.sqrt(dx * dx + dy * dy);
    }

    public float dot(Vector2 vector)
    {
        return x * vector.x + y * vector.y;
    }

    @Override
    public String toString()
    {
        // Formats as [x,y], for example [0.6,0.8].
        StringBuffer sbuf = new StringBuffer();

        sbuf.append('[');
        sbuf.append(x).append(',');
        sbuf.append(y).append(']');

        return sbuf.toString();
    }
}
