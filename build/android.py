#!/usr/bin/env python3
"""Android steps that Maven has no plugin for, run in generate-sources (see pom.xml).

1. Unzips each AAR's classes.jar and libs/*.jar: main AARs into target/classes,
   test-only AARs into target/test-classes.
2. Links src/main/res (first, it wins) and every AAR's res/ with aapt 1 against Debian's
   framework-res.apk into target/android/resources.apk, writing R.txt.
3. Writes each library's R class from its own R.txt with the final ids
   (target/generated-sources/aar-r); the app's own R.java stays as committed.
4. Writes the merged test manifest and com/android/tools/test_config.properties for Robolectric.
Usage: python3 build/android.py <basedir>
"""
import glob, os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
base = os.path.abspath(sys.argv[1])
target = os.path.join(base, "target")
work = os.path.join(target, "android")
main_aars = sorted(glob.glob(os.path.join(target, "aars/main/*.aar")))
all_aars = sorted(glob.glob(os.path.join(target, "aars/all/*.aar")))
main_names = {os.path.basename(a) for a in main_aars}


def unpack_classes(aar, dest):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                tmp = os.path.join(work, "jar.tmp")
                with open(tmp, "wb") as f:
                    f.write(z.read(name))
                with zipfile.ZipFile(tmp) as j:
                    for entry in j.namelist():
                        if not entry.endswith("/") and not entry.startswith("META-INF/"):
                            j.extract(entry, dest)
                        elif entry.startswith("META-INF/") and entry.endswith(".kotlin_module"):
                            j.extract(entry, dest)


def library_res(aar, name):
    """Extracts res/, R.txt and the manifest package; rewrites what aapt 1 can't read."""
    out = os.path.join(work, "libs", name)
    shutil.rmtree(out, ignore_errors=True)
    os.makedirs(out)
    package, rtxt, manifest = None, "", ""
    with zipfile.ZipFile(aar) as z:
        for entry in z.namelist():
            if entry.startswith("res/") and not entry.endswith("/"):
                z.extract(entry, out)
            elif entry == "R.txt":
                rtxt = z.read(entry).decode()
            elif entry == "AndroidManifest.xml":
                manifest = z.read(entry).decode()
    m = re.search(r'package="([^"]+)"', manifest)
    package = m.group(1) if m else None
    res = os.path.join(out, "res")
    for path in glob.glob(os.path.join(res, "**/*.xml"), recursive=True):
        text = open(path, encoding="utf-8").read()
        fixed = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        fixed = re.sub(r'\s*<item name="android:lStar"[^>]*>[^<]*</item>', "", fixed)
        fixed = re.sub(r'\s*android:lStar="[^"]*"', "", fixed)
        fixed = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", fixed)
        if fixed != text:
            open(path, "w", encoding="utf-8").write(fixed)
    return (res if os.path.isdir(res) else None), package, rtxt, manifest


def parse_rtxt(text):
    entries = {}
    for line in text.splitlines():
        parts = line.split(" ", 3)
        if len(parts) == 4:
            entries[(parts[1], parts[2])] = (parts[0], parts[3])
    return entries


def write_r(package, own, merged, dest):
    lines = ["package %s;" % package, "", "public final class R {"]
    by_type = {}
    for (kind, name) in own:
        if (kind, name) in merged:
            by_type.setdefault(kind, []).append((name,) + merged[(kind, name)])
    for kind in sorted(by_type):
        lines.append("    public static final class %s {" % kind)
        for name, jtype, value in sorted(by_type[kind]):
            if jtype == "int[]":
                value = "new int[] " + value
            lines.append("        public static %s %s = %s;" % (jtype, name, value))
        lines.append("    }")
    lines.append("}")
    folder = os.path.join(dest, *package.split("."))
    os.makedirs(folder, exist_ok=True)
    open(os.path.join(folder, "R.java"), "w").write("\n".join(lines) + "\n")


def test_manifest(libs):
    """The app's manifest with the <application> children of test-only libraries (ui-test-manifest)."""
    app = open(os.path.join(base, "src/main/AndroidManifest.xml"), encoding="utf-8").read()
    extra = []
    for name, manifest in libs:
        if name in main_names:
            continue
        m = re.search(r"<application[^>]*>(.*)</application>", manifest, re.S)
        if m:
            extra.append(m.group(1))
    if "<application" in app and extra:
        app = re.sub(r"(</application>)", "\n".join(extra) + r"\n    \1", app, count=1)
    return app


def main():
    os.makedirs(work, exist_ok=True)
    for aar in all_aars:
        dest = "classes" if os.path.basename(aar) in main_names else "test-classes"
        unpack_classes(aar, os.path.join(target, dest))
    libs = []
    for aar in all_aars:
        res, package, rtxt, manifest = library_res(aar, os.path.basename(aar)[:-4])
        libs.append((os.path.basename(aar), res, package, rtxt, manifest))
    manifest_path = os.path.join(work, "AndroidManifest.xml")
    open(manifest_path, "w", encoding="utf-8").write(test_manifest([(l[0], l[4]) for l in libs]))
    cmd = ["aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors",
           "-M", manifest_path, "-I", FRAMEWORK, "-S", os.path.join(base, "src/main/res"),
           "-A", os.path.join(base, "src/main/assets")]
    for _name, res, _package, _rtxt, _manifest in libs:
        if res:
            cmd += ["-S", res]
    cmd += ["-F", os.path.join(work, "resources.apk"), "-m", "-J", os.path.join(work, "gen"),
            "--output-text-symbols", work]
    os.makedirs(os.path.join(work, "gen", "com", "melnorel", "tv"), exist_ok=True)
    subprocess.run(cmd, check=True)
    merged = parse_rtxt(open(os.path.join(work, "R.txt")).read())
    gen = os.path.join(target, "generated-sources/aar-r")
    shutil.rmtree(gen, ignore_errors=True)
    done = {"com.melnorel.tv"}
    for _name, _res, package, rtxt, _manifest in libs:
        if package and rtxt.strip() and package not in done:
            done.add(package)
            write_r(package, parse_rtxt(rtxt), merged, gen)
    assets = os.path.join(base, "src/main/assets")
    config = os.path.join(target, "test-classes/com/android/tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\n" % manifest_path)
        f.write("android_resource_apk=%s\n" % os.path.join(work, "resources.apk"))
        f.write("android_merged_assets=%s\n" % assets)
        f.write("android_custom_package=com.melnorel.tv\n")


main()
