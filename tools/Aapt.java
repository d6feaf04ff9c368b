// Android resource step of the Maven build (no Android SDK, no Gradle). exec-maven-plugin runs it in
// generate-sources as a Java single-file program: java tools/Aapt.java key=value...
// 1. Unzips each AAR listed by maven-dependency-plugin (target/aar/main.txt, target/aar/test.txt):
//    classes.jar + libs/*.jar into target/classes (main) or target/test-classes (test-only AARs such as
//    androidx.test:monitor); res/ + AndroidManifest.xml into target/aar/<file name>/.
// 2. Runs Debian's aapt (v1, Android 10) on src/main/res + the AARs' res/ against framework-res.apk (API 29),
//    making target/resources.ap_ and R.java (target/generated-sources/r) for the manifest package, for each AAR
//    package whose classes use its R, and for extraPackages (compileR packages: see below).
// 3. Writes target/test-classes/com/android/tools/test_config.properties, which Robolectric 4.18.1 reads
//    (android_merged_manifest, android_resource_apk, android_custom_package).
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class Aapt {
  static final Pattern PACKAGE = Pattern.compile("<manifest[^>]*?\\spackage=\"([^\"]+)\"", Pattern.DOTALL);

  public static void main(String[] args) throws Exception {
    Map<String, String> o = new HashMap<>(Map.of("target", "target", "manifest", "src/main/AndroidManifest.xml",
        "res", "src/main/res", "assets", "src/main/assets", "extraPackages", "", "compileR", "",
        "framework", "/usr/share/android-framework-res/framework-res.apk", "aapt", "aapt"));
    for (String a : args) o.put(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
    Path target = Paths.get(o.get("target")).toAbsolutePath(), manifest = Paths.get(o.get("manifest")).toAbsolutePath();
    Path classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
    Path gen = target.resolve("generated-sources/r"), tmpGen = target.resolve("aar/r"), apk = target.resolve("resources.ap_");
    if (!Files.exists(Paths.get(o.get("framework"))))
      throw new IllegalStateException(o.get("framework") + " missing: apt-get install aapt android-framework-res");
    String appPackage = packageOf(Files.readString(manifest), manifest);
    Set<String> packages = new LinkedHashSet<>(split(o.get("extraPackages")));
    List<Path> resDirs = new ArrayList<>(List.of(Paths.get(o.get("res")).toAbsolutePath())); // first wins
    for (Path aar : aars(target.resolve("aar/main.txt"))) {
      Path dir = target.resolve("aar").resolve(aar.getFileName().toString().replaceAll("\\.aar$", ""));
      String usesR = unpack(aar, dir, classes); // the AAR's package if its classes use <package>.R, else ""
      if (!usesR.isEmpty()) packages.add(usesR);
      if (Files.isDirectory(dir.resolve("res"))) resDirs.add(dir.resolve("res"));
    }
    for (Path aar : aars(target.resolve("aar/test.txt")))
      unpack(aar, target.resolve("aar").resolve(aar.getFileName().toString().replaceAll("\\.aar$", "")), testClasses);
    packages.remove(appPackage);
    List<String> cmd = new ArrayList<>(List.of(o.get("aapt"), "package", "-f", "-m", "--auto-add-overlay",
        "-M", manifest.toString(), "-I", o.get("framework"), "-J", tmpGen.toString(), "-F", apk.toString()));
    for (Path d : resDirs) cmd.addAll(List.of("-S", d.toString()));
    if (!packages.isEmpty()) cmd.addAll(List.of("--extra-packages", String.join(":", packages)));
    if (Files.isDirectory(Paths.get(o.get("assets")))) cmd.addAll(List.of("-A", Paths.get(o.get("assets")).toAbsolutePath().toString()));
    deleteTree(tmpGen);
    Files.createDirectories(tmpGen);
    System.out.println("[aapt] " + String.join(" ", cmd));
    Process p = new ProcessBuilder(cmd).inheritIO().start();
    if (p.waitFor() != 0) throw new IllegalStateException("aapt failed (exit " + p.exitValue() + ")");
    // compileR: packages whose committed R.java the build leaves out (pom excludes): their generated R is compiled
    // here into target/classes, so the source roots hold one R.java per package
    for (String pkg : split(o.get("compileR"))) {
      Path r = tmpGen.resolve(pkg.replace('.', '/')).resolve("R.java");
      if (javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn", "-d", classes.toString(), r.toString()) != 0)
        throw new IllegalStateException("javac failed on " + r);
      Files.delete(r);
    }
    sync(tmpGen, gen); // rewrite an R.java only when it changed, so javac does not recompile everything each build
    Properties tc = new Properties();
    tc.setProperty("android_merged_manifest", manifest.toString());
    tc.setProperty("android_resource_apk", apk.toString());
    tc.setProperty("android_custom_package", appPackage);
    Path tcFile = testClasses.resolve("com/android/tools/test_config.properties");
    Files.createDirectories(tcFile.getParent());
    try (Writer w = Files.newBufferedWriter(tcFile)) { tc.store(w, "written by tools/Aapt.java"); }
    System.out.println("[aapt] wrote " + apk + ", R.java for " + appPackage + " " + packages + ", " + tcFile);
  }

  static List<String> split(String s) {
    return Arrays.stream(s.split("[:,\\s]+")).filter(x -> !x.isEmpty()).collect(Collectors.toList());
  }

  static List<Path> aars(Path list) throws IOException { // dependency:build-classpath output
    if (!Files.exists(list)) return List.of();
    return Arrays.stream(Files.readString(list).trim().split(File.pathSeparator))
        .filter(s -> s.endsWith(".aar")).map(Paths::get).collect(Collectors.toList());
  }

  static String packageOf(String manifestXml, Object where) {
    Matcher m = PACKAGE.matcher(manifestXml);
    if (!m.find()) throw new IllegalStateException("no package= in the AndroidManifest.xml of " + where);
    return m.group(1);
  }

  /** Unzips one AAR; returns its package if its classes reference that package's R (R.java is needed), else "". */
  static String unpack(Path aar, Path dir, Path classesDir) throws IOException {
    Path stamp = dir.resolve(".unpacked");
    if (Files.exists(stamp) && Files.getLastModifiedTime(stamp).compareTo(Files.getLastModifiedTime(aar)) >= 0
        && Files.isDirectory(classesDir)) return Files.readString(stamp).trim();
    String usesR = "";
    try (ZipFile zip = new ZipFile(aar.toFile())) {
      String pkg;
      try (InputStream in = zip.getInputStream(zip.getEntry("AndroidManifest.xml"))) {
        pkg = packageOf(new String(in.readAllBytes(), "UTF-8"), aar);
      }
      String rRef = pkg.replace('.', '/') + "/R$"; // as it appears in the constant pool of a class using R
      for (ZipEntry e : Collections.list(zip.entries())) {
        String n = e.getName();
        if (e.isDirectory()) continue;
        if (n.equals("classes.jar") || n.matches("libs/[^/]+\\.jar")) {
          try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(e))) {
            for (ZipEntry c; (c = jar.getNextEntry()) != null; ) {
              if (c.isDirectory() || c.getName().equals("META-INF/MANIFEST.MF")) continue;
              byte[] b = jar.readAllBytes();
              if (usesR.isEmpty() && c.getName().endsWith(".class") && new String(b, "ISO-8859-1").contains(rRef)) usesR = pkg;
              Path to = classesDir.resolve(c.getName());
              Files.createDirectories(to.getParent());
              Files.write(to, b);
            }
          }
        } else if (n.equals("AndroidManifest.xml") || n.startsWith("res/")) {
          Path to = dir.resolve(n);
          Files.createDirectories(to.getParent());
          try (InputStream in = zip.getInputStream(e)) { Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING); }
          // aapt2's shorthand <id name="x"/> (lifecycle, savedstate AARs) is unknown to aapt v1: write <item type="id"/>
          if (n.matches("res/values[^/]*/.*\\.xml")) {
            String s = Files.readString(to), t = s.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)", "<item type=\"id\" name=\"$1\"/>");
            if (!s.equals(t)) Files.writeString(to, t);
          }
        }
      }
    }
    Files.createDirectories(dir);
    Files.writeString(stamp, usesR);
    return usesR;
  }

  static void sync(Path from, Path to) throws IOException {
    Set<Path> fresh = new HashSet<>();
    try (Stream<Path> s = Files.walk(from)) {
      for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
        Path dest = to.resolve(from.relativize(f).toString());
        fresh.add(dest);
        if (!Files.exists(dest) || Files.mismatch(f, dest) != -1) {
          Files.createDirectories(dest.getParent());
          Files.copy(f, dest, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
    if (Files.isDirectory(to))
      try (Stream<Path> s = Files.walk(to)) {
        for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) if (!fresh.contains(f)) Files.delete(f);
      }
  }

  static void deleteTree(Path dir) throws IOException {
    if (!Files.exists(dir)) return;
    try (Stream<Path> s = Files.walk(dir)) {
      for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
    }
  }
}
