/*
 * STAND-IN (stubs/elasticsearch-jvminfo), not Elasticsearch's own class.
 * Replacement of org.elasticsearch.monitor.jvm.JvmInfo for Elasticsearch 1.7.6, written from the members that
 * the elasticsearch jar calls (jvmInfo, pid, version, versionAsInteger, versionUpdatePack, vmName, vmVersion,
 * vmVendor, mem/getMem and Mem's heap and direct memory sizes, readJvmInfo, writeTo, toXContent). The shipped
 * class reads the boot class path in its static initializer, which throws on Java 9+; this one leaves it empty
 * when the running JVM does not support it. Loaded before the elasticsearch jar, it takes that class's place.
 * The stream layout matches the one Elasticsearch 1.7 nodes exchange in their node info.
 */
package org.elasticsearch.monitor.jvm;

import java.io.IOException;
import java.io.Serializable;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.RuntimeMXBean;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Streamable;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.common.xcontent.ToXContent;
import org.elasticsearch.common.xcontent.XContentBuilder;

public class JvmInfo implements Streamable, Serializable, ToXContent {

    private static final long serialVersionUID = 1L;

    private static final JvmInfo INSTANCE = readLocalJvm();

    public static JvmInfo jvmInfo() {
        return INSTANCE;
    }

    long pid = -1;
    String version = "";
    String vmName = "";
    String vmVersion = "";
    String vmVendor = "";
    long startTime = -1;
    Mem mem;
    String[] inputArguments = new String[0];
    String bootClassPath = "";
    String classPath = "";
    Map<String, String> systemProperties = new HashMap<>();
    String[] gcCollectors = new String[0];
    String[] memoryPools = new String[0];

    private JvmInfo() {
    }

    private static JvmInfo readLocalJvm() {
        RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
        MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
        JvmInfo info = new JvmInfo();
        // The runtime name is "pid@host" on the usual JVMs.
        try {
            info.pid = Long.parseLong(runtime.getName().split("@")[0]);
        } catch (RuntimeException e) {
            info.pid = -1;
        }
        info.version = System.getProperty("java.version");
        info.vmName = runtime.getVmName();
        info.vmVersion = runtime.getVmVersion();
        info.vmVendor = runtime.getVmVendor();
        info.startTime = runtime.getStartTime();

        // Sizes the JVM reports as undefined (-1) stay 0: they are sent as unsigned numbers.
        info.mem = new Mem();
        info.mem.heapInit = positive(memory.getHeapMemoryUsage().getInit());
        info.mem.heapMax = positive(memory.getHeapMemoryUsage().getMax());
        info.mem.nonHeapInit = positive(memory.getNonHeapMemoryUsage().getInit());
        info.mem.nonHeapMax = positive(memory.getNonHeapMemoryUsage().getMax());
        // There is no portable reading of the direct memory limit; without one it is taken as the heap maximum,
        // which is the JVM's default limit.
        info.mem.directMemoryMax = info.mem.heapMax;

        List<String> arguments = runtime.getInputArguments();
        info.inputArguments = arguments.toArray(new String[arguments.size()]);
        // The boot class path is gone since Java 9; asking for it there throws.
        if (runtime.isBootClassPathSupported()) {
            info.bootClassPath = runtime.getBootClassPath();
        }
        info.classPath = runtime.getClassPath();
        info.systemProperties = new HashMap<>(runtime.getSystemProperties());

        List<GarbageCollectorMXBean> collectors = ManagementFactory.getGarbageCollectorMXBeans();
        info.gcCollectors = new String[collectors.size()];
        for (int i = 0; i < collectors.size(); i++) {
            info.gcCollectors[i] = collectors.get(i).getName();
        }
        List<MemoryPoolMXBean> pools = ManagementFactory.getMemoryPoolMXBeans();
        info.memoryPools = new String[pools.size()];
        for (int i = 0; i < pools.size(); i++) {
            info.memoryPools[i] = pools.get(i).getName();
        }
        return info;
    }

    private static long positive(long value) {
        return value > 0 ? value : 0;
    }

    public long pid() {
        return pid;
    }

    public String version() {
        return version;
    }

    /**
     * The first three numbers of the version as one number: 1.7.0_45 gives 170, 17.0.15 gives 1715 (major * 100 +
     * minor * 10 + micro), so every Java after 7 compares above 170.
     */
    public int versionAsInteger() {
        int[] numbers = versionNumbers();
        return numbers[0] * 100 + numbers[1] * 10 + numbers[2];
    }

    /**
     * The update number: the one after '_' (1.7.0_45 gives 45), or the third version number when there is no '_'
     * (17.0.15 gives 15).
     */
    public int versionUpdatePack() {
        int underscore = version.indexOf('_');
        if (underscore >= 0) {
            return leadingNumber(version.substring(underscore + 1));
        }
        return versionNumbers()[2];
    }

    private int[] versionNumbers() {
        int[] numbers = new int[3];
        String[] parts = version.split("[._\\-+]");
        for (int i = 0; i < numbers.length && i < parts.length; i++) {
            numbers[i] = leadingNumber(parts[i]);
        }
        return numbers;
    }

    private static int leadingNumber(String text) {
        int end = 0;
        while (end < text.length() && Character.isDigit(text.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Integer.parseInt(text.substring(0, end));
    }

    public String vmName() {
        return vmName;
    }

    public String vmVersion() {
        return vmVersion;
    }

    public String vmVendor() {
        return vmVendor;
    }

    public Mem mem() {
        return mem;
    }

    public Mem getMem() {
        return mem;
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        builder.startObject("jvm");
        builder.field("pid", pid);
        builder.field("version", version);
        builder.field("vm_name", vmName);
        builder.field("vm_version", vmVersion);
        builder.field("vm_vendor", vmVendor);
        builder.field("start_time_in_millis", startTime);
        builder.startObject("mem");
        builder.field("heap_init_in_bytes", mem.heapInit);
        builder.field("heap_max_in_bytes", mem.heapMax);
        builder.field("non_heap_init_in_bytes", mem.nonHeapInit);
        builder.field("non_heap_max_in_bytes", mem.nonHeapMax);
        builder.field("direct_max_in_bytes", mem.directMemoryMax);
        builder.endObject();
        builder.array("gc_collectors", gcCollectors);
        builder.array("memory_pools", memoryPools);
        builder.endObject();
        return builder;
    }

    public static JvmInfo readJvmInfo(StreamInput in) throws IOException {
        JvmInfo info = new JvmInfo();
        info.readFrom(in);
        return info;
    }

    @Override
    public void readFrom(StreamInput in) throws IOException {
        pid = in.readLong();
        version = in.readString();
        vmName = in.readString();
        vmVersion = in.readString();
        vmVendor = in.readString();
        startTime = in.readLong();
        inputArguments = new String[in.readInt()];
        for (int i = 0; i < inputArguments.length; i++) {
            inputArguments[i] = in.readString();
        }
        bootClassPath = in.readString();
        classPath = in.readString();
        systemProperties = new HashMap<>();
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            systemProperties.put(in.readString(), in.readString());
        }
        mem = new Mem();
        mem.readFrom(in);
        gcCollectors = in.readStringArray();
        memoryPools = in.readStringArray();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeLong(pid);
        out.writeString(version);
        out.writeString(vmName);
        out.writeString(vmVersion);
        out.writeString(vmVendor);
        out.writeLong(startTime);
        out.writeInt(inputArguments.length);
        for (String argument : inputArguments) {
            out.writeString(argument);
        }
        out.writeString(bootClassPath);
        out.writeString(classPath);
        out.writeInt(systemProperties.size());
        for (Map.Entry<String, String> entry : systemProperties.entrySet()) {
            out.writeString(entry.getKey());
            out.writeString(entry.getValue());
        }
        mem.writeTo(out);
        out.writeStringArray(gcCollectors);
        out.writeStringArray(memoryPools);
    }

    /**
     * Memory sizes of the JVM, in bytes.
     */
    public static class Mem implements Streamable, Serializable {

        private static final long serialVersionUID = 1L;

        long heapInit = 0;
        long heapMax = 0;
        long nonHeapInit = 0;
        long nonHeapMax = 0;
        long directMemoryMax = 0;

        Mem() {
        }

        public ByteSizeValue heapMax() {
            return new ByteSizeValue(heapMax);
        }

        public ByteSizeValue getHeapMax() {
            return heapMax();
        }

        public ByteSizeValue getHeapInit() {
            return new ByteSizeValue(heapInit);
        }

        public ByteSizeValue directMemoryMax() {
            return new ByteSizeValue(directMemoryMax);
        }

        @Override
        public void readFrom(StreamInput in) throws IOException {
            heapInit = in.readVLong();
            heapMax = in.readVLong();
            nonHeapInit = in.readVLong();
            nonHeapMax = in.readVLong();
            directMemoryMax = in.readVLong();
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            out.writeVLong(heapInit);
            out.writeVLong(heapMax);
            out.writeVLong(nonHeapInit);
            out.writeVLong(nonHeapMax);
            out.writeVLong(directMemoryMax);
        }
    }
}
