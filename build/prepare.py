#!/usr/bin/env python3
"""generate-sources step of the Maven build (run by exec-maven-plugin from the project folder).

usage: prepare.py <local Maven repository>

1. Stages src/main/java less the files in build/excluded.txt into target/staged-src (the build grows
   by shrinking that list).
2. Opens every AAR the pom lists: classes.jar and libs/*.jar go into target/classes (test-scope AARs
   into target/test-classes); res/, R.txt and AndroidManifest.xml go to target/aar/<name>/ for aapt,
   with two rewrites aapt 1 needs (see fix_res).
3. Runs Debian's aapt once over the app's and the AARs' resources: target/resources.ap_, plus R classes
   of the AAR packages (target/generated-sources/r, test AARs in target/generated-test-sources/r).
   aapt's R for the app package is only checked against src/main/java/.../R.java, which stays the app's R.
4. Writes com/android/tools/test_config.properties for Robolectric into target/test-classes.
"""
import hashlib, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

APP_PACKAGE = "com.talvanex.familycloud"
FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk"
T = "target"
APP_R = "src/main/java/" + APP_PACKAGE.replace(".", "/") + "/R.java"


def stage_sources():
    excluded = set()
    if os.path.exists("build/excluded.txt"):
        for line in open("build/excluded.txt"):
            line = line.split("#", 1)[0].strip()
            if line:
                excluded.add(line)
    out = T + "/staged-src"
    shutil.rmtree(out, ignore_errors=True)
    found = set()
    for d, _, files in os.walk("src/main/java"):
        for f in files:
            rel = os.path.relpath(os.path.join(d, f), "src/main/java")
            if rel in excluded:
                found.add(rel)
                continue
            os.makedirs(os.path.join(out, os.path.dirname(rel)), exist_ok=True)
            shutil.copy2(os.path.join(d, f), os.path.join(out, rel))
    for rel in sorted(excluded - found):
        print(f"[prepare] excluded.txt names a missing file: {rel}")
    print(f"[prepare] staged src/main/java less {len(found)} excluded files")


def pom_aars():
    """(groupId, artifactId, version, test?) of every <type>aar</type> dependency in pom.xml."""
    ns = {"m": "http://maven.apache.org/POM/4.0.0"}
    aars = []
    for d in ET.parse("pom.xml").getroot().findall("m:dependencies/m:dependency", ns):
        if d.findtext("m:type", "", ns) == "aar":
            aars.append((d.findtext("m:groupId", "", ns), d.findtext("m:artifactId", "", ns),
                         d.findtext("m:version", "", ns), d.findtext("m:scope", "", ns) == "test"))
    return aars


def fix_res(text):
    # aapt 1 knows neither the <id name="x"/> shorthand nor android:lStar (API 31).
    text = re.sub(r"<id(\s+name=\"[^\"]*\"\s*)/>", r'<item type="id"\1/>', text)
    text = re.sub(r"<attr[^>]*name=\"android:lStar\"[^>]*/>", "", text)
    return re.sub(r"\s+android:lStar=\"[^\"]*\"", "", text)


def unpack_aars(repo, aars):
    """Unpacks the AARs unless the same set was unpacked before; returns [(dir, package, test?)]."""
    stamp = T + "/aar/stamp"
    key = hashlib.sha1(repr(aars).encode() + open(__file__, "rb").read()).hexdigest()
    result = []
    fresh = not (os.path.exists(stamp) and open(stamp).read() == key)
    if fresh:
        shutil.rmtree(T + "/aar", ignore_errors=True)
    for g, a, v, test in aars:
        out = f"{T}/aar/{a}-{v}"
        if fresh:
            classes = T + ("/test-classes" if test else "/classes")
            with zipfile.ZipFile(f"{repo}/{g.replace('.', '/')}/{a}/{v}/{a}-{v}.aar") as z:
                for n in z.namelist():
                    if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar")):
                        z.extract(n, out + "/jars")
                        with zipfile.ZipFile(f"{out}/jars/{n}") as j:
                            j.extractall(classes, [m for m in j.namelist() if not m.startswith("META-INF/MANIFEST")])
                    elif n.startswith("res/") and not n.endswith("/"):
                        data = z.read(n)
                        if n.endswith(".xml"):
                            data = fix_res(data.decode("utf-8")).encode("utf-8")
                        os.makedirs(os.path.dirname(f"{out}/{n}"), exist_ok=True)
                        open(f"{out}/{n}", "wb").write(data)
                    elif n in ("R.txt", "AndroidManifest.xml"):
                        z.extract(n, out)
        rtxt = f"{out}/R.txt"
        has_r = os.path.exists(rtxt) and os.path.getsize(rtxt) > 0
        package = re.search(r'package="([^"]+)"', open(out + "/AndroidManifest.xml").read()).group(1)
        result.append((out, package if has_r else None, test))
    if fresh:
        open(stamp, "w").write(key)
        print(f"[prepare] unpacked {len(aars)} AARs")
    return result


def signature(paths):
    """Changes when any file under paths is added, removed or changed (size or mtime)."""
    h = hashlib.sha1()
    for p in paths:
        for d, _, files in sorted(os.walk(p)) if os.path.isdir(p) else [(os.path.dirname(p), [], [os.path.basename(p)])]:
            for f in sorted(files):
                st = os.stat(os.path.join(d, f))
                h.update(f"{d}/{f} {st.st_size} {st.st_mtime_ns}\n".encode())
    return h.hexdigest()


def r_fields(path):
    """{(class, field): value} of an R.java (int fields only)."""
    fields, cls = {}, None
    for line in open(path):
        m = re.search(r"class (\w+) \{", line)
        if m:
            cls = m.group(1)
        m = re.search(r"static (?:final )?int (\w+)\s*=\s*(\w+);", line)
        if m:
            fields[(cls, m.group(1))] = int(m.group(2), 0)
    return fields


def run_aapt(aars):
    apk, stamp = T + "/resources.ap_", T + "/resources.stamp"
    key = signature(["src/main/res", "src/main/AndroidManifest.xml", APP_R, T + "/aar/stamp", __file__])
    if os.path.exists(apk) and os.path.exists(stamp) and open(stamp).read() == key:
        return
    gen = T + "/aapt-r"
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    packages = sorted({p for _, p, _ in aars if p and p != APP_PACKAGE})
    cmd = ["aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors",
           "-M", "src/main/AndroidManifest.xml", "-I", FRAMEWORK_RES, "-S", "src/main/res"]
    for d, _, _ in aars:
        if os.path.isdir(d + "/res"):
            cmd += ["-S", d + "/res"]
    cmd += ["-m", "-J", gen, "--extra-packages", ":".join(packages),
            "--min-sdk-version", "24", "--target-sdk-version", "34", "-F", apk + ".tmp"]
    if subprocess.run(cmd).returncode != 0:
        sys.exit("[prepare] aapt failed")

    # R.java keeps every value: aapt must have given each of its ids the same value (res/values/public.xml pins them).
    ours, theirs = r_fields(APP_R), r_fields(f"{gen}/{APP_PACKAGE.replace('.', '/')}/R.java")
    bad = [f"R.{c}.{n}: R.java {v:#x}, aapt {theirs.get((c, n), 0):#x}" for (c, n), v in ours.items() if theirs.get((c, n)) != v]
    if bad:
        sys.exit("[prepare] aapt's ids differ from R.java:\n  " + "\n  ".join(bad))

    # Library R classes: main AARs' packages with the app classes, test AARs' with the tests.
    test_only = {p for _, p, t in aars if t} - {p for _, p, t in aars if not t}
    for out in (T + "/generated-sources/r", T + "/generated-test-sources/r"):
        shutil.rmtree(out, ignore_errors=True)
    for p in packages:
        rel = p.replace(".", "/") + "/R.java"
        text = open(f"{gen}/{rel}").read()
        # The lStar stripped in fix_res: library code reads ColorStateListItem_android_lStar; give it the app attr's index.
        text = re.sub(r"(\n(\s*)public static final int ColorStateListItem_lStar\s*=\s*(\w+);)",
                      r"\1\n\2public static final int ColorStateListItem_android_lStar = \3;", text)
        dest = f"{T}/generated-{'test-' if p in test_only else ''}sources/r/{rel}"
        os.makedirs(os.path.dirname(dest), exist_ok=True)
        open(dest, "w").write(text)
    os.replace(apk + ".tmp", apk)
    open(stamp, "w").write(key)
    print(f"[prepare] aapt: {apk}, R classes of {len(packages)} library packages")


def write_test_config():
    d = T + "/test-classes/com/android/tools"
    os.makedirs(d, exist_ok=True)
    with open(d + "/test_config.properties", "w") as f:
        f.write(f"android_merged_manifest={os.path.abspath('src/main/AndroidManifest.xml')}\n"
                f"android_resource_apk={os.path.abspath(T + '/resources.ap_')}\n"
                f"android_custom_package={APP_PACKAGE}\n")


if __name__ == "__main__":
    stage_sources()
    aars = unpack_aars(sys.argv[1], pom_aars())
    run_aapt(aars)
    write_test_config()
