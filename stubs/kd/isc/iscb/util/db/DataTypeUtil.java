// Stand-in for the platform's standard data types.
package kd.isc.iscb.util.db;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.dt.i.AbstractSimpleDataType;
import kd.isc.iscb.util.dt.i.BinaryType;
import kd.isc.iscb.util.dt.i.IntegerType;
import kd.isc.iscb.util.dt.i.LongType;
import kd.isc.iscb.util.dt.i.StringType;

public class DataTypeUtil {
    public static final DataType UNICODE_STRING_TYPE = new StringType(0, true);
    public static final DataType ANSI_STRING_TYPE = new StringType(0, false);
    public static final DataType INTEGER_TYPE = new IntegerType();
    public static final DataType BIG_INT_TYPE = new LongType();
    public static final DataType BINARY_TYPE = new BinaryType(0);

    public static final DataType BOOLEAN_TYPE = new BooleanType();

    private static final class BooleanType extends AbstractSimpleDataType {
        @Override
        public Object narrow(Object v) {
            return v == null ? null : D.x(v);
        }
    }

    public static final DataType DOUBLE_TYPE = new DoubleType();

    private static final class DoubleType extends AbstractSimpleDataType {
        @Override
        public Object narrow(Object v) {
            String s = D.s(v);
            return v instanceof Number ? (Object) ((Number) v).doubleValue() : s == null ? null : Double.valueOf(s);
        }
    }

    public static final DataType FLOAT_TYPE = new FloatType();

    private static final class FloatType extends AbstractSimpleDataType {
        @Override
        public Object narrow(Object v) {
            String s = D.s(v);
            return v instanceof Number ? (Object) ((Number) v).floatValue() : s == null ? null : Float.valueOf(s);
        }
    }

    public static final DataType DATE_TYPE = new DateType();

    private static final class DateType extends AbstractSimpleDataType {
        @Override
        public Object narrow(Object v) {
            String s = D.s(v);
            return v instanceof java.util.Date ? new Date(((java.util.Date) v).getTime()) : s == null ? null : Date.valueOf(s);
        }
    }

    public static final DataType TIME_TYPE = new TimeType();

    private static final class TimeType extends AbstractSimpleDataType {
        @Override
        public Object narrow(Object v) {
            String s = D.s(v);
            return v instanceof java.util.Date ? new Time(((java.util.Date) v).getTime()) : s == null ? null : Time.valueOf(s);
        }
    }

    /** Text is read as yyyy-MM-dd or yyyy-MM-dd HH:mm:ss. */
    public static final DataType DATE_TIME_TYPE = new DateTimeType();

    private static final class DateTimeType extends AbstractSimpleDataType {
        @Override
        public Object narrow(Object v) {
            String s = D.s(v);
            if (v instanceof java.util.Date) {
                return new Timestamp(((java.util.Date) v).getTime());
            }
            return s == null ? null : Timestamp.valueOf(s.length() == 10 ? s + " 00:00:00" : s);
        }
    }

    public static final DataType UNKNOWN_TYPE = new UnknownType();

    private static final class UnknownType extends AbstractSimpleDataType {
        @Override
        public Object narrow(Object v) {
            return v;
        }
    }
}
